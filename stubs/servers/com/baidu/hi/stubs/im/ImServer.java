package com.baidu.hi.stubs.im;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the IM server that the app keeps its long connection to (host and port from
 * com.baidu.hi.utils.LoginOpt, i.e. the system properties hi.im.host / hi.im.port). It listens
 * on 127.0.0.1, reads the app's text packets (ImPacket), keeps accounts, friends and teams,
 * groups and their members, and messages with their ids in memory, answers every request with
 * its seq echoed and code 200 (or the error code the app checks for), and pushes the notifies
 * (msg_notify, the hchat *_notify, contact:notify, friend notifies, kick_out_notify) to the
 * other connected clients. What one client sends, the others receive.
 *
 * <pre>
 * ImServer im = new ImServer(0).start();          // 0: a free port
 * im.addAccount("alice", "pw", "Alice");
 * System.setProperty("hi.im.host", "127.0.0.1");
 * System.setProperty("hi.im.port", String.valueOf(im.getPort()));
 * ...
 * im.close();
 * </pre>
 */
public class ImServer implements Closeable {

    /** One user of the server. */
    public static final class Account {
        public final long imid;
        public final String account;
        public String password;
        /** Login token the auth server handed out; null accepts any non-empty token. */
        public String loginToken;
        public String nickname;
        public int status = 1;
        /** The corp the user belongs to (the login answer names it), 0 for none. */
        public long corpId;
        /** Version of the account's profile, raised by each user:set_info; contact answers carry it. */
        public long version = 1;
        public final Map<Long, Integer> friends = new LinkedHashMap<>();
        public final Map<Integer, String> teams = new LinkedHashMap<>();
        public final Set<Long> blocked = new LinkedHashSet<>();
        /** The user's cloud lists (follows ...) by list_type: the items' unique ids. */
        public final Map<String, Set<String>> lists = new ConcurrentHashMap<>();
        /** Per chat id, the newest message key the user cleared the conversation up to. */
        public final Map<Long, Long> cleared = new ConcurrentHashMap<>();
        /** The verification box is read up to this s_basemsgid (msg:verify_read_ack acks the newest read). */
        public volatile long verifyReadUpTo;

        Account(long imid, String account, String password, String nickname) {
            this.imid = imid;
            this.account = account;
            this.password = password;
            this.nickname = nickname;
            teams.put(0, "Friends");
        }
    }

    /** One group (hchat) with its members in join order. */
    public static final class Group {
        public final long gid;
        public String name;
        public long owner;
        public int chatType = 2;
        public final long createTime = System.currentTimeMillis();
        /** Version of the group's data, raised by each change. */
        public int timestamp = 1;
        public String bulletin = "";
        /** When the bulletin was last set, in seconds. */
        public long bulletinTime;
        public String desc = "";
        /** 1 while only the owner and managers may change the group's info (its manage_mode). */
        public int manageMode;
        /** Its other switches as set (at_all_ability, search_ability, quiet_quit, email_ability), each 0 or 1. */
        public int atAllAbility;
        public int searchAbility;
        public int quietQuit;
        public int emailAbility;
        /** Not 0 for a company group (inner_group), as its create or a later set_info says. */
        public int innerGroup;
        public final Map<Long, Long> members = new LinkedHashMap<>();
        public final Set<Long> managers = new LinkedHashSet<>();
        public final Map<Long, String> cards = new HashMap<>();
        /** Message scheme each member set for the group (1 receive, 3 block, 4/5 assistant); 1 when unset. */
        public final Map<Long, Integer> schemes = new HashMap<>();
        /** Joins wait for the owner's or a manager's hchat:join_ack. */
        public boolean joinNeedsAck;
        /** Waiting joins: applicant to the request. */
        public final Map<Long, JoinRequest> joinRequests = new LinkedHashMap<>();
        /**
         * The group's apps, each as the attributes of its group_app tag (agent_id, name, logo, domain,
         * group_frame_url, status, default_entry, unread_count ...).
         */
        public final List<Map<String, String>> apps = new CopyOnWriteArrayList<>();
        long nextJoinSeq = 1;

        Group(long gid) {
            this.gid = gid;
        }

        void join(long imid) {
            if (!members.containsKey(imid)) {
                members.put(imid, nextJoinSeq++);
            }
        }
    }

    /** A waiting join: the req_seq_id the ack must name, its s_basemsgid and the applicant's note. */
    public static final class JoinRequest {
        public final int reqSeq;
        public final long sBaseMsgId;
        public final String note;

        JoinRequest(int reqSeq, long sBaseMsgId, String note) {
            this.reqSeq = reqSeq;
            this.sBaseMsgId = sBaseMsgId;
            this.note = note;
        }
    }

    /** One chat message as stored: the header and body the sender wrote plus the server ids. */
    public static final class Message {
        public final long sBaseMsgId;
        public final long sMsgId;
        public final long baseMsgId;
        public final int type;
        public final long from;
        public final long to;
        public final long time;
        public final String clientMsgId;
        public final String body;
        /** Receivers that have acked it. */
        public final Set<Long> acked = ConcurrentHashMap.newKeySet();
        public final Set<Long> read = ConcurrentHashMap.newKeySet();
        public boolean recalled;

        Message(long sBaseMsgId, long sMsgId, long baseMsgId, int type, long from, long to, long time,
                String clientMsgId, String body) {
            this.sBaseMsgId = sBaseMsgId;
            this.sMsgId = sMsgId;
            this.baseMsgId = baseMsgId;
            this.type = type;
            this.from = from;
            this.to = to;
            this.time = time;
            this.clientMsgId = clientMsgId;
            this.body = body;
        }
    }

    /** One client connection. */
    final class Conn {
        final Socket socket;
        final OutputStream out;
        volatile Account account;
        volatile boolean ready;
        String platform = "8";
        String device = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(ImPacket p) {
            try {
                out.write(p.toBytes());
                out.flush();
                log.add("-> " + p);
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    interface Handler {
        void handle(Conn c, ImPacket req) throws IOException;
    }

    private final int requestedPort;
    private ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<Long, Account> accountsById = new ConcurrentHashMap<>();
    private final Map<Long, Group> groups = new ConcurrentHashMap<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Long> baseMsgIds = new ConcurrentHashMap<>();
    /** Everything written and read, for tests to look at. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final AtomicInteger notifySeq = new AtomicInteger(100000);
    private final AtomicLong nextImid = new AtomicLong(3000000001L);
    private final AtomicLong nextGid = new AtomicLong(1500000001L);
    /** Last server message id; see nextServerMsgId(). */
    private final AtomicLong lastServerMsgId = new AtomicLong();
    private final AtomicLong nextMsgId = new AtomicLong(300000001L);
    private volatile String configJson = "{}";
    private volatile String configVersion = "1";
    private volatile int imagePort;

    /** port 0 takes a free port (see getPort()). */
    public ImServer(int port) {
        this.requestedPort = port;
        registerHandlers();
    }

    /**
     * A new server message id (s_basemsgid): the time in ms shifted left by 20, as the app makes
     * the keys of what it sends, so both sort by time; rising by at least one.
     */
    private long nextServerMsgId() {
        return lastServerMsgId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 20));
    }

    public ImServer start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "im-server-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        closeQuietly(serverSocket);
        dropConnections();
    }

    /** Cuts every client connection, as a network loss would. */
    public void dropConnections() {
        for (Conn c : conns) {
            closeQuietly(c.socket);
        }
    }

    /** The next request with this key ("module:method") is answered with this code. */
    public void failNext(String key, int code) {
        failures.put(key, code);
    }

    public void setConfig(String version, String json) {
        configVersion = version;
        configJson = json;
    }

    /** Port announced by imagesvr (0: none). */
    public void setImagePort(int port) {
        imagePort = port;
    }

    /** Adds an account; one of that name already here is given back as it is. */
    public synchronized Account addAccount(String account, String password, String nickname) {
        if (accounts.containsKey(account)) {
            return accounts.get(account);
        }
        Account a = new Account(nextImid.getAndIncrement(), account, password, nickname);
        accounts.put(account, a);
        accountsById.put(a.imid, a);
        return a;
    }

    public Account account(String account) {
        return accounts.get(account);
    }

    /** Makes a and b friends of each other, in team 0. */
    public synchronized void addFriends(Account a, Account b) {
        a.friends.put(b.imid, 0);
        b.friends.put(a.imid, 0);
    }

    public synchronized Group addGroup(String name, Account owner, Account... members) {
        Group g = new Group(nextGid.getAndIncrement());
        g.name = name;
        g.owner = owner.imid;
        g.join(owner.imid);
        for (Account m : members) {
            g.join(m.imid);
        }
        groups.put(g.gid, g);
        return g;
    }

    public Group group(long gid) {
        return groups.get(gid);
    }

    public List<Message> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** Accounts with a connection that has passed login_ready. */
    public boolean isOnline(Account a) {
        for (Conn c : conns) {
            if (c.account == a && c.ready) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- connection handling

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(() -> readLoop(c), "im-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.add("accept failed: " + e);
                }
            }
        }
    }

    private void readLoop(Conn c) {
        try {
            InputStream in = c.socket.getInputStream();
            ImPacket req;
            while ((req = ImPacket.read(in)) != null) {
                log.add("<- " + req);
                handle(c, req);
            }
        } catch (SocketException e) {
            // closed
        } catch (IOException | RuntimeException e) {
            log.add("connection failed: " + e);
        } finally {
            conns.remove(c);
            closeQuietly(c.socket);
            Account a = c.account;
            if (a != null && c.ready && !isOnline(a)) {
                presence(a, 0);
            }
        }
    }

    private void handle(Conn c, ImPacket req) throws IOException {
        String key = req.key();
        Integer failure = failures.remove(key);
        if (failure != null) {
            c.write(answer(req, failure).put("error_msg", "error " + failure).put("error_msg_en", "error " + failure));
            return;
        }
        if (c.account == null && !key.equals("user:login")) {
            c.write(answer(req, 401).put("error_msg", "not logged in"));
            return;
        }
        Handler h = handlers.get(key);
        if (h == null) {
            // A request the server keeps no state for is accepted as it is.
            c.write(answer(req, 200));
        } else {
            h.handle(c, req);
        }
    }

    /** The answer to req: same module, version and seq, kind A. */
    static ImPacket answer(ImPacket req, int code) {
        ImPacket a = new ImPacket(req.module, req.version, "A", req.seq);
        a.put("method", req.method());
        if (req.get("uid") != null) {
            a.put("uid", req.get("uid"));
        }
        a.put("code", code);
        return a;
    }

    ImPacket notify(String module, String method) {
        return new ImPacket(module, "1.0", "N", notifySeq.getAndIncrement()).put("method", method);
    }

    /** Sends to every ready connection of the account except skip; "uid" names the actor. */
    void push(long imid, ImPacket p, Conn skip) {
        for (Conn c : conns) {
            Account a = c.account;
            if (c != skip && a != null && a.imid == imid && c.ready) {
                c.write(p);
            }
        }
    }

    // ---------------------------------------------------------------- handlers

    private void registerHandlers() {
        handlers.put("user:login", this::login);
        handlers.put("user:login_ready", this::loginReady);
        handlers.put("user:heartbeat", (c, r) -> c.write(answer(r, 200)));
        handlers.put("user:kick_out", this::kickOut);
        handlers.put("user:get_timestamp", this::timestamp);
        handlers.put("user:get_config", this::config);
        handlers.put("imagesvr:", this::imageServer);
        handlers.put("msg:msg_request", this::message);
        handlers.put("msg:tmsg_request", this::message);
        handlers.put("msg:msg_ack", this::ack);
        handlers.put("msg:msg_read_ack", this::readAck);
        handlers.put("msg:verify_read_ack", (c, r) -> {
            for (Matcher read = READ.matcher(r.body); read.find(); ) {
                c.account.verifyReadUpTo = Math.max(c.account.verifyReadUpTo, Long.parseLong(read.group(1)));
            }
            c.write(answer(r, 200));
        });
        handlers.put("msg:msg_cancel", this::recall);
        handlers.put("msg:msg_delete", this::deleteMessages);
        handlers.put("msg:msg_receipt_ack", this::receiptAck);
        handlers.put("msg:receipt_detail", this::receiptDetail);
        handlers.put("query:get_offline_msg", this::offline);
        handlers.put("query:get_msg_list", this::messageList);
        handlers.put("query:batch_get_diff_msgs", this::diff);
        handlers.put("query:get_both_list", this::bothList);
        handlers.put("contact:query", this::contactQuery);
        handlers.put("friend:get_team", this::teams);
        handlers.put("friend:get_friend", this::friends);
        handlers.put("friend:block_list", this::blockList);
        handlers.put("friend:block", this::block);
        handlers.put("friend:add", this::addFriend);
        handlers.put("friend:reply", this::replyFriend);
        handlers.put("friend:delete", this::deleteFriend);
        handlers.put("security:verify", this::verify);
        handlers.put("user:set_vip", this::setVip);
        handlers.put("msg:clear_conversation", this::clearConversation);
        handlers.put("msg:op_list", (c, r) -> c.write(answer(r, 200).put("type", r.headers.getOrDefault("type", "0"))
                .put("timestamp", System.currentTimeMillis()).put("next_type", 0)));
        handlers.put("hchat:get_list", this::groupList);
        handlers.put("hchat:batch_get", this::groupBatchGet);
        handlers.put("hchat:get_member", this::groupMembers);
        handlers.put("hchat:create", this::groupCreate);
        handlers.put("hchat:add_member", this::groupAddMember);
        handlers.put("hchat:delete_member", this::groupDeleteMember);
        handlers.put("hchat:quit", this::groupQuit);
        handlers.put("hchat:disband", this::groupDisband);
        handlers.put("hchat:transfer", this::groupTransfer);
        handlers.put("hchat:set_info", this::groupSetInfo);
        handlers.put("hchat:set_card", this::groupSetCard);
        handlers.put("hchat:get_card", this::groupGetCards);
        handlers.put("hchat:set_msg_scheme", this::groupSetScheme);
        handlers.put("hchat:join", this::groupJoin);
        handlers.put("hchat:join_ack", this::groupJoinAck);
        handlers.put("user:list_append", this::listAppend);
        handlers.put("user:list_item_delete", this::listItemDelete);
        handlers.put("user:list_sync", this::listSync);
        handlers.put("user:set_info", (c, r) -> {
            if (r.get("nickname") != null) {
                c.account.nickname = r.get("nickname");
            }
            c.account.version++;
            c.write(answer(r, 200));
        });
        handlers.put("friend:set_remark", (c, r) -> c.write(answer(r, c.account.friends.containsKey(r.getLong("imid")) ? 200 : 404)));
        handlers.put("hchat:f2f_get_code", this::f2fCode);
        handlers.put("hchat:f2f_join", this::f2fJoin);
        handlers.put("hchat:f2f_members", this::f2fMembers);
        handlers.put("hchat:f2f_create", this::f2fCreate);
        handlers.put("hchat:f2f_quit", this::f2fQuit);
        handlers.put("hchat:batch_get_msg_scheme", this::groupGetSchemes);
        handlers.put("hchat:set_personal", (c, r) -> c.write(answer(r, groups.containsKey(r.getLong("gid")) ? 200 : 404)));
        handlers.put("app:get_group_app_contacts", this::groupApps);
        handlers.put("appcenter:appcenter_read_ack", (c, r) -> c.write(answer(r, 200)));
        handlers.put("multimedia:create", this::confCreate);
        handlers.put("multimedia:join", this::confJoin);
        handlers.put("multimedia:add_member", this::confAddMember);
        handlers.put("multimedia:member_action", this::confMemberAction);
        handlers.put("multimedia:leave", this::confLeave);
        handlers.put("multimedia:cancel", this::confCancel);
        handlers.put("multimedia:reject", this::confReject);
        handlers.put("multimedia:status", this::confStatus);
        handlers.put("multimedia:query_confsta", this::confQueryState);
        handlers.put("multimedia:query_usrconf", this::confQueryUser);
        handlers.put("multimedia:query_conf_list", (c, r) -> c.write(answer(r, 200).put("index", 0).body("<conf_list/>")));
        handlers.put("multimedia:get_member", this::confGetMember);
        handlers.put("multimedia:id_alloc", this::phoneIdAlloc);
        handlers.put("user:hibox_call", (c, r) -> {
            ImPacket relay = notify("user", "hibox_call").put("uid", c.account.imid);
            relay.headers.putAll(r.headers);
            relay.put("method", "hibox_call");
            push(c.account.imid, relay.body(r.body), c);
            c.write(answer(r, 200));
        });
    }

    private void login(Conn c, ImPacket r) {
        Account a = accounts.get(r.get("account") == null ? "" : r.get("account"));
        if (a == null && r.getLong("uid") > 0) {
            a = accountsById.get(r.getLong("uid"));
        }
        if (a == null) {
            c.write(answer(r, 404).put("error_msg", "no such account").put("error_msg_en", "no such account"));
            return;
        }
        String password = r.get("password");
        String token = r.get("login_token");
        boolean passwordOk = password != null && !password.isEmpty() && password.equals(a.password);
        boolean tokenOk = token != null && !token.isEmpty() && (a.loginToken == null || a.loginToken.equals(token));
        if (!passwordOk && !tokenOk) {
            c.write(answer(r, 402).put("error_msg", "wrong password").put("error_msg_en", "wrong password"));
            return;
        }
        c.account = a;
        c.platform = r.headers.getOrDefault("platform", "8");
        // named by its model, as "My devices" shows it (a client that sends none, by its id)
        c.device = r.headers.getOrDefault("device_model", r.headers.getOrDefault("device_id", ""));
        c.write(answer(r, 200).put("imid", a.imid)
                .body("<login><user imid=\"" + a.imid + "\" account=\"" + esc(a.account)
                        + "\" nickname=\"" + esc(a.nickname) + "\" status=\"" + a.status + "\" corpid=\"" + a.corpId
                        + "\"/></login>"));
    }

    private void loginReady(Conn c, ImPacket r) {
        boolean wasOnline = isOnline(c.account);
        c.ready = true;
        c.write(answer(r, 200));
        if (!wasOnline) {
            presence(c.account, c.account.status);
        }
        devices(c.account);
    }

    /** Tells each signed-in client of a its signed-in devices (contact:notify with device tags). */
    private void devices(Account a) {
        StringBuilder body = new StringBuilder("<devices>");
        for (Conn d : conns) {
            if (d.account == a && d.ready) {
                body.append("<device platform=\"").append(d.platform).append("\" device=\"").append(esc(d.device))
                        .append("\" time=\"").append(System.currentTimeMillis() / 1000).append("\" status=\"1\"/>");
            }
        }
        push(a.imid, notify("contact", "notify").put("imid", a.imid).body(body + "</devices>"), null);
    }

    /** Tells the friends of a that its status changed (0 off line). */
    private void presence(Account a, int status) {
        for (long f : new ArrayList<>(a.friends.keySet())) {
            push(f, notify("contact", "notify").put("imid", a.imid)
                    .body("<contact imid=\"" + a.imid + "\" status=\"" + status + "\"/>"), null);
        }
    }

    private void kickOut(Conn c, ImPacket r) {
        String platform = r.get("platform");
        String device = r.get("device");
        for (Conn other : conns) {
            if (other != c && other.account == c.account
                    && (platform == null || platform.equals(other.platform))
                    && (device == null || device.isEmpty() || device.equals(other.device))) {
                other.write(notify("user", "kick_out_notify").put("uid", c.account.imid)
                        .put("platform", c.platform).put("device", c.device));
                closeQuietly(other.socket);
            }
        }
        c.write(answer(r, 200));
    }

    private void timestamp(Conn c, ImPacket r) {
        long now = System.currentTimeMillis();
        c.write(answer(r, 200).put("team_timestamp", now).put("friend_timestamp", now).put("blacklist_timestamp", now)
                .put("common_deleted_timestamp", now));
    }

    private void config(Conn c, ImPacket r) {
        if (configVersion.equals(r.get("version"))) {
            c.write(answer(r, 210));
        } else {
            c.write(answer(r, 200).put("version", configVersion).body(configJson));
        }
    }

    private void imageServer(Conn c, ImPacket r) {
        if (imagePort <= 0) {
            c.write(answer(r, 503));
        } else {
            c.write(answer(r, 200).body("<server ip=\"127.0.0.1\" ports=\"" + imagePort + "\" token=\""
                    + Long.toHexString(c.account.imid) + "\" times=\"0\"/>"));
        }
    }

    // ---------------------------------------------------------------- messages

    private static boolean isGroupType(int type) {
        return type == 2 || type == 6;
    }

    private void message(Conn c, ImPacket r) {
        int type = (int) r.getLong("type");
        long from = c.account.imid;
        long to = r.getLong("to");
        List<Long> receivers = new ArrayList<>();
        if (isGroupType(type)) {
            Group g = groups.get(to);
            if (g == null) {
                c.write(answer(r, 404).put("error_msg", "no such group").put("error_msg_en", "no such group"));
                return;
            }
            if (!g.members.containsKey(from)) {
                c.write(answer(r, 403).put("error_msg", "not a member").put("error_msg_en", "not a member"));
                return;
            }
            for (long m : g.members.keySet()) {
                if (m != from) {
                    receivers.add(m);
                }
            }
        } else {
            Account peer = accountsById.get(to);
            if (peer == null) {
                c.write(answer(r, 404).put("error_msg", "no such user").put("error_msg_en", "no such user"));
                return;
            }
            if (peer.blocked.contains(from) || (c.account.friends.containsKey(to) && !peer.friends.containsKey(from))) {
                // The peer has removed or blocked the sender.
                c.write(answer(r, 419).put("error_msg", "deleted by peer").put("error_msg_en", "deleted by peer"));
                return;
            }
            receivers.add(to);
        }
        String conversation = isGroupType(type) ? "g" + to : Math.min(from, to) + "-" + Math.max(from, to);
        long baseMsgId = baseMsgIds.merge(conversation, 1L, Long::sum);
        Message m = new Message(nextServerMsgId(), nextMsgId.getAndIncrement(), baseMsgId, type,
                from, to, System.currentTimeMillis(), r.headers.getOrDefault("msgid", "0"), r.body);
        messages.add(m);
        c.write(answer(r, 200).put("s_basemsgid", m.sBaseMsgId).put("basemsgid", m.baseMsgId)
                .put("msgid", m.clientMsgId).put("s_msgid", m.sMsgId).put("time", m.time).put("cp", 0));
        for (long receiver : receivers) {
            push(receiver, messageNotify(m), null);
        }
        // The sender's other devices see it too.
        push(from, messageNotify(m).put("method", "msg_sync"), c);
    }

    /** msg:msg_notify of m, as its receivers get it. */
    ImPacket messageNotify(Message m) {
        Account sender = accountsById.get(m.from);
        return notify("msg", "msg_notify")
                .put("uid", m.from)
                .put("from", m.from)
                .put("to", m.to)
                .put("type", m.type)
                .put("time", m.time)
                .put("msgid", m.clientMsgId)
                .put("basemsgid", m.baseMsgId)
                .put("s_basemsgid", m.sBaseMsgId)
                .put("s_msgid", m.sMsgId)
                .put("s_msgid2", m.sMsgId)
                .put("subid", 0)
                .put("nextsubid", 0)
                .put("waitack", 120)
                .put("baiduid", sender == null ? "" : sender.account)
                .body(m.body);
    }

    private static final Pattern ACK = Pattern.compile("<ack[^>]*?s_basemsgid=\"(\\d+)\"");

    private void ack(Conn c, ImPacket r) {
        Matcher matcher = ACK.matcher(r.body);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            for (Message m : messages) {
                if (m.sBaseMsgId == id) {
                    m.acked.add(c.account.imid);
                }
            }
        }
        c.write(answer(r, 200));
    }

    private static final Pattern READ = Pattern.compile("s_basemsgid=\"(\\d+)\"");

    private void readAck(Conn c, ImPacket r) {
        Matcher matcher = READ.matcher(r.body);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            for (Message m : messages) {
                if (m.sBaseMsgId == id && m.read.add(c.account.imid)) {
                    push(m.from, notify("msg", "msg_read_ack_notify").put("from", c.account.imid)
                            .put("to", m.from).put("type", m.type).body(r.body), null);
                }
            }
        }
        c.write(answer(r, 200));
    }

    private static final Pattern RECALL = Pattern.compile("s_basemsgid=\"(\\d+)\"");

    private void recall(Conn c, ImPacket r) {
        Matcher matcher = RECALL.matcher(r.body);
        Message target = null;
        if (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            for (Message m : messages) {
                if (m.sBaseMsgId == id) {
                    target = m;
                }
            }
        }
        if (target == null || target.from != c.account.imid) {
            c.write(answer(r, 404));
            return;
        }
        target.recalled = true;
        c.write(answer(r, 200));
        // The sender's devices, this one too, and the receivers are told.
        List<Long> told = receiversOf(target);
        told.add(target.from);
        for (long receiver : told) {
            push(receiver, notify("msg", "msg_cancel_notify").put("from", target.from).put("to", target.to)
                    .put("type", target.type).put("s_basemsgid", target.sBaseMsgId).put("s_msgid2", target.sMsgId)
                    .body(r.body), null);
        }
    }

    private Message byServerId(long sBaseMsgId) {
        for (Message m : messages) {
            if (m.sBaseMsgId == sBaseMsgId) {
                return m;
            }
        }
        return null;
    }

    /**
     * msg:msg_delete: deletes are per user; each delete tag is answered with result 0, and all the
     * user's devices, this one too, get the notify that removes the messages.
     */
    private void deleteMessages(Conn c, ImPacket r) {
        String done = r.body.replace("<delete ", "<delete result=\"0\" ");
        c.write(answer(r, 200).body(done));
        push(c.account.imid, notify("msg", "msg_delete_notify").put("uid", c.account.imid).body(done), null);
    }

    /** msg:msg_receipt_ack: the reader has read receipt messages; each sender is told. */
    private void receiptAck(Conn c, ImPacket r) {
        Matcher matcher = READ.matcher(r.body);
        while (matcher.find()) {
            Message m = byServerId(Long.parseLong(matcher.group(1)));
            if (m != null && m.read.add(c.account.imid)) {
                long chatId = isGroupType(m.type) ? m.to : c.account.imid;
                push(m.from, notify("msg", "msg_receipt_ack_notify").put("uid", c.account.imid)
                        .put("s_basemsgid", m.sBaseMsgId)
                        .body("<receipt type=\"" + m.type + "\" chat_id=\"" + chatId + "\" s_msgid2=\"" + m.sMsgId
                                + "\" s_basemsgid=\"" + m.sBaseMsgId + "\" reader=\"" + c.account.imid + "\"/>"), null);
            }
        }
        c.write(answer(r, 200));
    }

    /** msg:receipt_detail: who of the receivers has read the message and who not. */
    private void receiptDetail(Conn c, ImPacket r) {
        Matcher matcher = READ.matcher(r.body);
        Message m = matcher.find() ? byServerId(Long.parseLong(matcher.group(1))) : null;
        if (m == null) {
            c.write(answer(r, 404));
            return;
        }
        StringBuilder read = new StringBuilder();
        StringBuilder unread = new StringBuilder();
        for (long id : receiversOf(m)) {
            StringBuilder to = m.read.contains(id) ? read : unread;
            to.append(to.length() > 0 ? "," : "").append(id);
        }
        c.write(answer(r, 200).put("type", m.type).put("chat_id", m.to).put("s_basemsgid", m.sBaseMsgId)
                .body("<detail><read ids=\"" + read + "\"/><unread ids=\"" + unread + "\"/></detail>"));
    }

    private List<Long> receiversOf(Message m) {
        List<Long> result = new ArrayList<>();
        if (isGroupType(m.type)) {
            Group g = groups.get(m.to);
            if (g != null) {
                for (long id : g.members.keySet()) {
                    if (id != m.from) {
                        result.add(id);
                    }
                }
            }
        } else {
            result.add(m.to);
        }
        return result;
    }

    static final int OFFLINE_PAGE = 50;

    /**
     * Messages for the user that it has not acked, oldest first, as nested packets, after the
     * (start_time, start_id) key; code 210 and the next key while more remain.
     */
    private void offline(Conn c, ImPacket r) {
        long me = c.account.imid;
        long startTime = r.getLong("start_time");
        long startId = r.getLong("start_id");
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            boolean after = m.time > startTime || (m.time == startTime && m.sBaseMsgId > startId);
            if (after && !m.recalled && !m.acked.contains(me) && receiversOf(m).contains(me)) {
                found.add(m);
            }
        }
        StringBuilder sb = new StringBuilder("<msg_list>");
        Message last = null;
        for (int i = 0; i < found.size() && i < OFFLINE_PAGE; i++) {
            last = found.get(i);
            sb.append("<msg body=\"").append(messageNotify(last).toBase64()).append("\"/>");
        }
        sb.append("</msg_list>");
        ImPacket a = answer(r, found.size() > OFFLINE_PAGE ? 210 : 200).body(sb.toString());
        if (last != null) {
            a.put("begin_key", last.time).put("end_key", last.sBaseMsgId).put("next_timestamp", last.time);
        }
        c.write(a);
    }

    private static final Pattern LIST_ATTR = Pattern.compile("(type|chat_id|start_mid|order_type|size)=\"(\\d*)\"");

    /**
     * query:get_msg_list: type 1 the user's type-7 messages (the ones the app keeps no offline
     * copy of), type 2 those of one chat (chat_id: peer or group); from the key start_mid
     * (s_basemsgid) on, oldest first, size at most, 210 while more remain.
     */
    private void messageList(Conn c, ImPacket r) {
        long me = c.account.imid;
        Map<String, Long> q = new HashMap<>();
        Matcher matcher = LIST_ATTR.matcher(r.body);
        while (matcher.find()) {
            q.put(matcher.group(1), matcher.group(2).isEmpty() ? 0 : Long.parseLong(matcher.group(2)));
        }
        int type = q.getOrDefault("type", 1L).intValue();
        long chatId = q.getOrDefault("chat_id", 0L);
        long start = q.getOrDefault("start_mid", 0L);
        long size = Math.max(1, q.getOrDefault("size", 20L));
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            boolean mine = m.from == me || receiversOf(m).contains(me);
            boolean inChat = type != 2 ? m.type == 7 : m.to == chatId || (m.from == chatId && m.to == me);
            if (mine && inChat && !m.recalled && m.sBaseMsgId >= start) {
                found.add(m);
            }
        }
        StringBuilder sb = new StringBuilder("<msg_list>");
        long next = start;
        for (int i = 0; i < found.size() && i < size; i++) {
            sb.append("<msg body=\"").append(messageNotify(found.get(i)).toBase64()).append("\"/>");
            next = found.get(i).sBaseMsgId + 1;
        }
        sb.append("</msg_list>");
        c.write(answer(r, found.size() > size ? 210 : 200).put("next_timestamp", next).body(sb.toString()));
    }

    /** Messages of imid newer than the given server ids. */
    private void diff(Conn c, ImPacket r) {
        long me = c.account.imid;
        long after = r.getLong("s_basemsgid");
        StringBuilder sb = new StringBuilder();
        long next = after;
        StringBuilder msgs = new StringBuilder();
        for (Message m : messages) {
            long chat = isGroupType(m.type) || m.from == me ? m.to : m.from;
            if (m.sBaseMsgId > after && (m.from == me || receiversOf(m).contains(me)) && m.sBaseMsgId > c.account.cleared.getOrDefault(chat, 0L)) {
                msgs.append("<msgs body=\"").append(messageNotify(m).toBase64()).append("\"/>");
                next = Math.max(next, m.sBaseMsgId);
            }
        }
        sb.append("<diff><contact result=\"0\" next_s_msgid2=\"0\" next_s_basemsgid=\"").append(next).append("\"/>")
                .append(msgs).append("</diff>");
        c.write(answer(r, 200).body(sb.toString()));
    }

    /** user:set_vip: a pinned conversation; the user's other devices get user:set_time. */
    /**
     * security:verify asks for no picture: group create (type 3) and quit (5) get the code with
     * the answer, as the app then goes on at once; the other types get none, which they take as
     * no code needed.
     */
    private void verify(Conn c, ImPacket r) {
        ImPacket a = answer(r, 200);
        String type = r.get("type");
        if ("3".equals(type) || "5".equals(type)) {
            String code = String.format("%04d", new java.util.Random().nextInt(10000));
            a.put("v_code", code).put("v_answer", code);
        }
        c.write(a);
    }

    private void setVip(Conn c, ImPacket r) {
        c.write(answer(r, 200));
        push(c.account.imid, notify("user", "set_time").put("uid", c.account.imid).body(r.body), c);
    }

    /**
     * msg:clear_conversation: the chats' messages up to the keys given are no longer listed to the user; the user's
     * devices, this one too, get the notify with the same body.
     */
    private void clearConversation(Conn c, ImPacket r) {
        Matcher cleared = Pattern.compile("chat_id=\"(\\d+)\" s_basemsgid=\"(-?\\d+)\"").matcher(r.body);
        while (cleared.find()) {
            c.account.cleared.put(Long.parseLong(cleared.group(1)), Long.parseLong(cleared.group(2)));
        }
        c.write(answer(r, 200).body(r.body.replace("/>", " result=\"0\"/>")));
        push(c.account.imid, notify("msg", "clear_conversation_notify").put("uid", c.account.imid).body(r.body), null);
    }

    // ---------------------------------------------------------------- contacts and friends

    private static final Pattern IMID = Pattern.compile("imid=\"(\\d+)\"");

    /** Details of the contacts named in the body, of a searched account, or of all friends. */
    private void contactQuery(Conn c, ImPacket r) {
        List<Long> ids = new ArrayList<>();
        Matcher matcher = IMID.matcher(r.body);
        while (matcher.find()) {
            ids.add(Long.parseLong(matcher.group(1)));
        }
        String search = r.get("search");
        if (search != null) {
            // A search by account (or e-mail, kept as the account here).
            Account found = accounts.get(search);
            if (found == null) {
                c.write(answer(r, 404));
                return;
            }
            ids.add(found.imid);
        } else if (ids.isEmpty()) {
            ids.addAll(c.account.friends.keySet());
        }
        // Level 2 asks for a profile's base part, level 3 for its extended part: each answer carries its part's version.
        String version = "2".equals(r.get("level")) ? "base_version" : "3".equals(r.get("level")) ? "ext_version" : null;
        StringBuilder sb = new StringBuilder("<contacts>");
        for (long id : ids) {
            Account a = accountsById.get(id);
            if (a != null) {
                sb.append(contactXml(a, c.account, version == null ? "" : " " + version + "=\"" + a.version + "\""));
            }
        }
        sb.append("</contacts>");
        c.write(answer(r, 200).body(sb.toString()));
    }

    /** A contact tag of a as viewer sees it; more: further attributes, each led by a space. */
    private String contactXml(Account a, Account viewer, String more) {
        return "<contact imid=\"" + a.imid + "\" account=\"" + esc(a.account) + "\" nickname=\"" + esc(a.nickname)
                + "\" status=\"" + (isOnline(a) ? a.status : 0) + "\" friend=\""
                + (viewer.friends.containsKey(a.imid) ? 1 : 0) + "\" team=\""
                + viewer.friends.getOrDefault(a.imid, 0) + "\"" + more + "/>";
    }

    private void teams(Conn c, ImPacket r) {
        StringBuilder sb = new StringBuilder("<teams>");
        for (Map.Entry<Integer, String> t : c.account.teams.entrySet()) {
            int total = 0;
            int online = 0;
            for (Map.Entry<Long, Integer> f : c.account.friends.entrySet()) {
                if (f.getValue().equals(t.getKey())) {
                    total++;
                    Account fa = accountsById.get(f.getKey());
                    if (fa != null && isOnline(fa)) {
                        online++;
                    }
                }
            }
            sb.append("<team tid=\"").append(t.getKey()).append("\" name=\"").append(esc(t.getValue()))
                    .append("\" total=\"").append(total).append("\" online=\"").append(online).append("\"/>");
        }
        sb.append("</teams>");
        c.write(answer(r, 200).body(sb.toString()));
    }

    private void friends(Conn c, ImPacket r) {
        StringBuilder sb = new StringBuilder("<contacts>");
        for (long id : c.account.friends.keySet()) {
            Account a = accountsById.get(id);
            if (a != null) {
                sb.append(contactXml(a, c.account, ""));
            }
        }
        sb.append("</contacts>");
        c.write(answer(r, 200).body(sb.toString()));
    }

    /** The groups (type 1) or multi-person chats (type 2) the user and peer_imid are both members of. */
    private void bothList(Conn c, ImPacket r) {
        long peer = r.getLong("peer_imid");
        int chatType = "2".equals(r.get("type")) ? 6 : 2;
        StringBuilder sb = new StringBuilder("<both_list>");
        for (Group g : groups.values()) {
            if (g.chatType == chatType && g.members.containsKey(c.account.imid) && g.members.containsKey(peer)) {
                sb.append("<group gid=\"").append(g.gid).append("\"/>");
            }
        }
        sb.append("</both_list>");
        c.write(answer(r, 200).put("type", r.get("type")).body(sb.toString()));
    }

    private void blockList(Conn c, ImPacket r) {
        StringBuilder sb = new StringBuilder("<block_list>");
        for (long id : c.account.blocked) {
            sb.append("<contact imid=\"").append(id).append("\"/>");
        }
        sb.append("</block_list>");
        c.write(answer(r, 200).body(sb.toString()));
    }

    private void block(Conn c, ImPacket r) {
        long id = r.getLong("imid");
        if ("2".equals(r.get("type"))) {
            // 431: was not blocked.
            c.write(answer(r, c.account.blocked.remove(id) ? 200 : 431));
        } else {
            c.account.blocked.add(id);
            c.write(answer(r, 200));
        }
    }

    private static final Pattern LIST_TYPE = Pattern.compile("list_type=\"([^\"]*)\"");
    private static final Pattern UNIQUE_ID = Pattern.compile("unique_id=\"([^\"]*)\"");
    private static final Pattern ITEM_ID = Pattern.compile("<item id=\"([^\"]*)\"");

    private Set<String> list(Conn c, ImPacket r) {
        Matcher type = LIST_TYPE.matcher(r.body);
        return c.account.lists.computeIfAbsent(type.find() ? type.group(1) : "",
                k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    /** user:list_append: the items join the user's list of that list_type. */
    private void listAppend(Conn c, ImPacket r) {
        Set<String> list = list(c, r);
        for (Matcher m = UNIQUE_ID.matcher(r.body); m.find(); ) {
            list.add(m.group(1));
        }
        c.write(answer(r, 200));
    }

    /** app:get_group_app_contacts: the apps of every group the user is in. */
    private void groupApps(Conn c, ImPacket r) {
        StringBuilder sb = new StringBuilder("<group_app_contacts>");
        for (Group g : groups.values()) {
            if (g.members.containsKey(c.account.imid)) {
                for (Map<String, String> app : g.apps) {
                    sb.append("<group_app gid=\"").append(g.gid).append('"');
                    for (Map.Entry<String, String> a : app.entrySet()) {
                        sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
                    }
                    sb.append("/>");
                }
            }
        }
        c.write(answer(r, 200).put("last_query_time", System.currentTimeMillis())
                .body(sb.append("</group_app_contacts>").toString()));
    }

    /** user:list_sync: the user's whole list of that list_type, stamped with the time of the answer. */
    private void listSync(Conn c, ImPacket r) {
        Matcher type = LIST_TYPE.matcher(r.body);
        StringBuilder sb = new StringBuilder("<list list_type=\"").append(type.find() ? type.group(1) : "")
                .append("\" timestamp=\"").append(System.currentTimeMillis()).append("\">");
        Set<String> list = list(c, r);
        synchronized (list) {
            for (String id : list) {
                sb.append("<item id=\"").append(id).append("\" unique_id=\"").append(id).append("\"/>");
            }
        }
        c.write(answer(r, 200).body(sb.append("</list>").toString()));
    }

    /** user:list_item_delete: the items named by id leave the list. */
    private void listItemDelete(Conn c, ImPacket r) {
        Set<String> list = list(c, r);
        for (Matcher m = ITEM_ID.matcher(r.body); m.find(); ) {
            list.remove(m.group(1));
        }
        c.write(answer(r, 200));
    }

    /**
     * Friend requests: asked imid to the imids asking, each with its s_basemsgid and its status (0
     * waiting for an answer, 1 accepted, 2 refused).
     */
    private final Map<Long, Map<Long, long[]>> friendRequests = new ConcurrentHashMap<>();

    /** The friend requests sent to imid: asking imid to {s_basemsgid, status}. */
    public Map<Long, long[]> friendRequests(long imid) {
        return new LinkedHashMap<>(friendRequests.getOrDefault(imid, Collections.emptyMap()));
    }

    public Account account(long imid) {
        return accountsById.get(imid);
    }

    /** friend:add: asks imid to become a friend; imid gets friend:add_notify. */
    private void addFriend(Conn c, ImPacket r) {
        Account other = accountsById.get(r.getLong("imid"));
        if (other == null) {
            c.write(answer(r, 404));
            return;
        }
        if (other.blocked.contains(c.account.imid)) {
            c.write(answer(r, 419));
            return;
        }
        if (c.account.friends.containsKey(other.imid) && other.friends.containsKey(c.account.imid)) {
            c.write(answer(r, 200));
            return;
        }
        long baseMsgId = nextServerMsgId();
        friendRequests.computeIfAbsent(other.imid, k -> new ConcurrentHashMap<>()).put(c.account.imid, new long[]{baseMsgId, 0});
        c.write(answer(r, 200));
        push(other.imid, notify("friend", "add_notify").put("uid", c.account.imid).put("from", c.account.imid)
                .put("to", other.imid).put("from_account", c.account.account).put("time", System.currentTimeMillis())
                .put("s_basemsgid", baseMsgId)
                .body("<add_friend text=\"" + esc(r.headers.getOrDefault("text", "")) + "\"/>"), null);
    }

    /** friend:reply: accepts (agree 1) or refuses a request; the asker gets friend:ack_notify. */
    private void replyFriend(Conn c, ImPacket r) {
        long asker = r.getLong("imid");
        long[] request = friendRequests.getOrDefault(c.account.imid, Collections.emptyMap()).get(asker);
        Account other = accountsById.get(asker);
        if (other == null || request == null || request[1] != 0) {
            c.write(answer(r, 404));
            return;
        }
        boolean agree = "1".equals(r.get("agree"));
        request[1] = agree ? 1 : 2;
        if (agree) {
            addFriends(c.account, other);
        }
        c.write(answer(r, 200));
        push(asker, notify("friend", "ack_notify").put("uid", c.account.imid).put("from", c.account.imid).put("to", asker)
                .put("from_account", c.account.account).put("agree", agree ? 1 : 0).put("time", System.currentTimeMillis()), null);
        if (agree) {
            push(asker, notify("friend", "friend_change").put("uid", c.account.imid)
                    .body("<friends><friend imid=\"" + c.account.imid + "\" team=\"0\" type=\"1\"/></friends>"), null);
            push(c.account.imid, notify("friend", "friend_change").put("uid", c.account.imid)
                    .body("<friends><friend imid=\"" + asker + "\" team=\"0\" type=\"1\"/></friends>"), null);
        }
    }

    private void deleteFriend(Conn c, ImPacket r) {
        long id = r.getLong("imid");
        c.account.friends.remove(id);
        c.write(answer(r, 200));
        push(id, notify("friend", "friend_change").put("uid", c.account.imid)
                .body("<friends><friend imid=\"" + c.account.imid + "\" type=\"2\" status=\"1\"/></friends>"), null);
    }

    // ---------------------------------------------------------------- groups

    public List<Group> groupsOf(long imid) {
        List<Group> result = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(imid)) {
                result.add(g);
            }
        }
        result.sort((a, b) -> Long.compare(a.gid, b.gid));
        return result;
    }

    private void groupList(Conn c, ImPacket r) {
        List<Group> mine = groupsOf(c.account.imid);
        StringBuilder ids = new StringBuilder();
        StringBuilder types = new StringBuilder();
        StringBuilder times = new StringBuilder();
        for (Group g : mine) {
            if (ids.length() > 0) {
                ids.append(',');
                types.append(',');
                times.append(',');
            }
            ids.append(g.gid);
            types.append(g.chatType);
            times.append(lastActive(g));
        }
        c.write(answer(r, 200).put("timestamp", System.currentTimeMillis())
                .body("<group_list><group_id ids=\"" + ids + "\"/><chat_type chat_types=\"" + types
                        + "\"/><msg_time last_active_times=\"" + times
                        + "\"/><delete_group_id ids=\"\"/><delete_chat_type chat_types=\"\"/></group_list>"));
    }

    private long lastActive(Group g) {
        long t = g.createTime;
        for (Message m : messages) {
            if (isGroupType(m.type) && m.to == g.gid) {
                t = Math.max(t, m.time);
            }
        }
        return t;
    }

    private static final Pattern GID = Pattern.compile("gid=\"(\\d+)\"");

    private void groupBatchGet(Conn c, ImPacket r) {
        StringBuilder sb = new StringBuilder("<groups>");
        Matcher matcher = GID.matcher(r.body);
        while (matcher.find()) {
            long gid = Long.parseLong(matcher.group(1));
            Group g = groups.get(gid);
            if (g == null) {
                sb.append("<group gid=\"").append(gid).append("\" is_exist=\"0\" is_member=\"0\"/>");
                continue;
            }
            sb.append(groupXml(g, c.account.imid));
        }
        sb.append("</groups>");
        c.write(answer(r, 200).put("level", r.headers.getOrDefault("level", "0")).body(sb.toString()));
    }

    private String groupXml(Group g, long viewer) {
        // The owner heads the manager set (the app marks the set's baseId as owner).
        StringBuilder managers = new StringBuilder(String.valueOf(g.owner));
        for (long m : g.managers) {
            if (managers.length() > 0) {
                managers.append(',');
            }
            managers.append(m);
        }
        return "<group gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" name=\"" + esc(g.name)
                + "\" owner=\"" + g.owner + "\" bulletin=\"" + esc(g.bulletin) + "\" bulletin_time=\"" + g.bulletinTime + "\" desc=\"" + esc(g.desc)
                + "\" count=\"" + g.members.size() + "\" manage_mode=\"" + g.manageMode + "\" at_all_ability=\"" + g.atAllAbility
                + "\" search_ability=\"" + g.searchAbility + "\" quiet_quit=\"" + g.quietQuit + "\" email_ability=\"" + g.emailAbility
                + "\" is_exist=\"1\" is_member=\""
                + (g.members.containsKey(viewer) ? 1 : 0) + "\" timestamp=\"" + g.timestamp
                + "\" create_time=\"" + g.createTime + "\" head=\"\" remark=\"\" inner_group=\"" + g.innerGroup + "\">"
                + "<manager_set managers=\"" + managers + "\"/></group>";
    }

    private void groupMembers(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null) {
            c.write(answer(r, 404));
            return;
        }
        if (r.getLong("timestamp") == g.timestamp) {
            // 220: the client's members are of the group's current version.
            c.write(answer(r, 220).put("gid", g.gid).put("timestamp", g.timestamp));
            return;
        }
        StringBuilder sb = new StringBuilder("<members>");
        for (Map.Entry<Long, Long> e : g.members.entrySet()) {
            sb.append("<member imid=\"").append(e.getKey()).append("\" join_seq=\"").append(e.getValue())
                    .append("\" monicker=\"").append(esc(g.cards.getOrDefault(e.getKey(), ""))).append("\"/>");
        }
        sb.append("</members>");
        c.write(answer(r, 200).put("gid", g.gid).put("timestamp", g.timestamp).body(sb.toString()));
    }

    private String membersXml(Group g, List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (long id : ids) {
            Account a = accountsById.get(id);
            sb.append("<member imid=\"").append(id).append("\" lid=\"").append(a == null ? "" : esc(a.account))
                    .append("\" join_seq=\"").append(g.members.getOrDefault(id, 0L)).append("\"/>");
        }
        return sb.toString();
    }

    private static final Pattern NAME = Pattern.compile("<group_info[^>]*?\\sname=\"([^\"]*)\"");
    private static final Pattern INNER = Pattern.compile("<group_info[^>]*?\\sinner_group=\"(\\d+)\"");

    private void groupCreate(Conn c, ImPacket r) {
        List<Long> invited = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        Matcher matcher = IMID.matcher(r.body);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            if (id != c.account.imid && accountsById.containsKey(id) && !invited.contains(id)) {
                invited.add(id);
            } else if (!accountsById.containsKey(id)) {
                failed.add(id);
            }
        }
        Matcher nameMatcher = NAME.matcher(r.body);
        Group g = new Group(nextGid.getAndIncrement());
        g.owner = c.account.imid;
        Matcher inner = INNER.matcher(r.body);
        g.innerGroup = inner.find() ? Integer.parseInt(inner.group(1)) : 0;
        g.name = nameMatcher.find() ? unesc(nameMatcher.group(1)) : c.account.nickname + "'s group";
        g.join(c.account.imid);
        for (long id : invited) {
            g.join(id);
        }
        groups.put(g.gid, g);
        // The members listed are the ones that could not be added.
        c.write(answer(r, 200).put("gid", g.gid).put("name", g.name).body("<members>" + membersXml(g, failed) + "</members>"));
        pushCreated(c, g);
    }

    /** hchat:create_notify of a new group to all its members. */
    private void pushCreated(Conn c, Group g) {
        List<Long> all = new ArrayList<>(g.members.keySet());
        long sBase = nextServerMsgId();
        for (long id : all) {
            ImPacket n = notify("hchat", "create_notify").put("gid", g.gid).put("type", 0).put("s_basemsgid", sBase)
                    .body("<create_notify><group_info gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" name=\""
                            + esc(g.name) + "\" inner_group=\"" + g.innerGroup + "\" create_time=\"" + g.createTime
                            + "\"/><creator_info imid=\"" + g.owner + "\" lid=\"" + esc(c.account.account)
                            + "\"/>" + membersXml(g, all) + "</create_notify>");
            push(id, n, id == c.account.imid ? c : null);
        }
    }

    private void groupAddMember(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null) {
            c.write(answer(r, 404));
            return;
        }
        if (!g.members.containsKey(c.account.imid)) {
            c.write(answer(r, 403));
            return;
        }
        List<Long> added = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        Matcher matcher = IMID.matcher(r.body);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            if (accountsById.containsKey(id) && !g.members.containsKey(id)) {
                g.join(id);
                added.add(id);
            } else if (!accountsById.containsKey(id)) {
                failed.add(id);
            }
        }
        g.timestamp++;
        // The members listed are the ones that could not be added.
        c.write(answer(r, 200).put("gid", g.gid).body("<add_member gid=\"" + g.gid + "\">" + membersXml(g, failed) + "</add_member>"));
        long sBase = nextServerMsgId();
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "add_member_notify").put("gid", g.gid).put("type", 0).put("quiet", 0)
                    .put("wait_agree", 0).put("s_basemsgid", sBase)
                    .body("<add_member_notify gid=\"" + g.gid + "\" manager=\"" + c.account.imid + "\" manager_lid=\""
                            + esc(c.account.account) + "\">" + membersXml(g, added) + "</add_member_notify>"), null);
        }
    }

    // ---------------------------------------------------------------- face-to-face groups

    /** The people who entered one 4-digit code, and the group made from them (gid 0 until then). */
    static final class TempGroup {
        final int id;
        final String code;
        final Set<Long> members = new LinkedHashSet<>();
        long gid;

        TempGroup(int id, String code) {
            this.id = id;
            this.code = code;
        }
    }

    private final Map<String, TempGroup> tempGroupsByCode = new ConcurrentHashMap<>();
    private final Map<Integer, TempGroup> tempGroups = new ConcurrentHashMap<>();
    private final AtomicInteger nextTempGroup = new AtomicInteger(1);

    /** hchat:f2f_get_code: a 4-digit code no waiting group uses. */
    private void f2fCode(Conn c, ImPacket r) {
        String code;
        do {
            code = String.format("%04d", new java.util.Random().nextInt(10000));
        } while (tempGroupsByCode.containsKey(code));
        c.write(answer(r, 200).put("f2f_code", code));
    }

    /** hchat:f2f_join: enters code; the first to enter it opens its waiting group. */
    private synchronized void f2fJoin(Conn c, ImPacket r) {
        String code = r.get("code");
        if (code == null || !code.matches("\\d{4}")) {
            c.write(answer(r, 404));
            return;
        }
        TempGroup t = tempGroupsByCode.get(code);
        if (t == null) {
            t = new TempGroup(nextTempGroup.getAndIncrement(), code);
            tempGroupsByCode.put(code, t);
            tempGroups.put(t.id, t);
        }
        t.members.add(c.account.imid);
        c.write(answer(r, 200).put("f2f_code", code).put("tmp_gid", t.id));
    }

    /** hchat:f2f_members: who waits in the group, and the group made from it if any. */
    private void f2fMembers(Conn c, ImPacket r) {
        TempGroup t = tempGroups.get((int) r.getLong("tmp_gid"));
        if (t == null) {
            c.write(answer(r, 404));
            return;
        }
        StringBuilder body = new StringBuilder("<f2f_members>");
        for (long id : t.members) {
            Account a = accountsById.get(id);
            body.append("<member uid=\"").append(id).append("\" name=\"").append(esc(a != null ? a.nickname : ""))
                    .append("\" avatar=\"\"/>");
        }
        c.write(answer(r, 200).put("gid", t.gid).put("type", "hchat").body(body.append("</f2f_members>").toString()));
    }

    /** hchat:f2f_create: makes the group of everyone waiting, or joins the one already made. */
    private synchronized void f2fCreate(Conn c, ImPacket r) {
        TempGroup t = tempGroups.get((int) r.getLong("tmp_gid"));
        if (t == null || !t.members.contains(c.account.imid)) {
            c.write(answer(r, 404));
            return;
        }
        Group g = groups.get(t.gid);
        if (g == null) {
            g = new Group(nextGid.getAndIncrement());
            g.owner = c.account.imid;
            g.name = "Face-to-face " + t.code;
            for (long id : t.members) {
                g.join(id);
            }
            groups.put(g.gid, g);
            t.gid = g.gid;
            c.write(answer(r, 200).put("gid", g.gid).put("chat_type", g.chatType));
            pushCreated(c, g);
        } else {
            c.write(answer(r, 200).put("gid", g.gid).put("chat_type", g.chatType));
            if (!g.members.containsKey(c.account.imid)) {
                g.join(c.account.imid);
                g.timestamp++;
                pushCreated(c, g);
            }
        }
    }

    /** hchat:f2f_quit: leaves the waiting group; an empty one is dropped with its code. */
    private synchronized void f2fQuit(Conn c, ImPacket r) {
        TempGroup t = tempGroups.get((int) r.getLong("tmp_gid"));
        if (t != null) {
            t.members.remove(c.account.imid);
            if (t.members.isEmpty()) {
                tempGroups.remove(t.id);
                tempGroupsByCode.remove(t.code);
            }
        }
        c.write(answer(r, 200));
    }

    /**
     * hchat:join: an open group takes anyone who asks and its members hear of the newcomer; a
     * group with joinNeedsAck keeps the request (answer 201) and sends its owner and managers a
     * join_notify.
     */
    private void groupJoin(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null) {
            c.write(answer(r, 404));
            return;
        }
        if (g.joinNeedsAck && !g.members.containsKey(c.account.imid)) {
            int reqSeq = (int) g.nextJoinSeq++;
            Matcher note = Pattern.compile("request_note=\"([^\"]*)\"").matcher(r.body);
            String text = note.find() ? note.group(1) : "";
            g.joinRequests.put(c.account.imid, new JoinRequest(reqSeq, nextServerMsgId(), unesc(text)));
            c.write(answer(r, 201).put("gid", g.gid));
            String body = "<join_notify gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" name=\"" + esc(g.name)
                    + "\" applicant=\"" + c.account.imid + "\" lid=\"" + esc(c.account.account) + "\" req_seq_id=\""
                    + reqSeq + "\" request_note=\"" + text + "\"/>";
            for (long id : g.members.keySet()) {
                if (id == g.owner || g.managers.contains(id)) {
                    push(id, notify("hchat", "join_notify").put("gid", g.gid).body(body), null);
                }
            }
            return;
        }
        List<Long> added = new ArrayList<>();
        if (!g.members.containsKey(c.account.imid)) {
            g.join(c.account.imid);
            added.add(c.account.imid);
            g.timestamp++;
        }
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "add_member_notify").put("gid", g.gid).put("type", 1).put("quiet", 0)
                    .put("wait_agree", 0).put("s_basemsgid", sBase)
                    .body("<add_member_notify gid=\"" + g.gid + "\" manager=\"" + c.account.imid + "\" manager_lid=\""
                            + esc(c.account.account) + "\">" + membersXml(g, added) + "</add_member_notify>"), null);
        }
    }

    /**
     * hchat:join_ack: the owner or a manager answers a waiting join (imid, agree, req_seq_id); the
     * applicant gets a join_ack_notify, and on agree joins and the members hear of it.
     */
    private void groupJoinAck(Conn c, ImPacket r) {
        Group g = managedGroup(c, r);
        if (g == null) {
            return;
        }
        Matcher im = Pattern.compile("\\simid=\"(\\d+)\"").matcher(r.body);
        Matcher agreeM = Pattern.compile("agree=\"(\\d+)\"").matcher(r.body);
        Matcher seqM = Pattern.compile("req_seq_id=\"(-?\\d+)\"").matcher(r.body);
        long applicant = im.find() ? Long.parseLong(im.group(1)) : 0;
        JoinRequest request = g.joinRequests.get(applicant);
        if (request == null || !seqM.find() || request.reqSeq != Integer.parseInt(seqM.group(1))) {
            c.write(answer(r, 404));
            return;
        }
        g.joinRequests.remove(applicant);
        int agree = agreeM.find() ? Integer.parseInt(agreeM.group(1)) : 0;
        boolean joins = agree == 1 && !g.members.containsKey(applicant);
        if (joins) {
            g.join(applicant);
            g.timestamp++;
        }
        c.write(answer(r, 200).put("gid", g.gid));
        Account a = accountsById.get(applicant);
        long sBase = nextServerMsgId();
        push(applicant, notify("hchat", "join_ack_notify").put("type", 0).put("quiet", 0).put("s_basemsgid", sBase)
                .body("<join_ack_notify gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" name=\"" + esc(g.name)
                        + "\" applicant=\"" + applicant + "\" lid=\"" + (a == null ? "" : esc(a.account)) + "\" manager=\""
                        + c.account.imid + "\" manager_lid=\"" + esc(c.account.account) + "\" agree=\"" + agree
                        + "\" inner_group=\"" + g.innerGroup + "\"/>"), null);
        if (joins) {
            List<Long> added = Collections.singletonList(applicant);
            for (long id : g.members.keySet()) {
                if (id != applicant) {
                    push(id, notify("hchat", "add_member_notify").put("gid", g.gid).put("type", 1).put("quiet", 0)
                            .put("wait_agree", 0).put("s_basemsgid", sBase)
                            .body("<add_member_notify gid=\"" + g.gid + "\" manager=\"" + c.account.imid
                                    + "\" manager_lid=\"" + esc(c.account.account) + "\">" + membersXml(g, added)
                                    + "</add_member_notify>"), null);
                }
            }
        }
    }

    /** The request's group when the user owns or manages it; else null, the answer 404 or 403 written. */
    private Group managedGroup(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null) {
            c.write(answer(r, 404));
        } else if (g.owner != c.account.imid && !g.managers.contains(c.account.imid)) {
            c.write(answer(r, 403));
            return null;
        }
        return g;
    }

    private void groupDeleteMember(Conn c, ImPacket r) {
        Group g = managedGroup(c, r);
        if (g == null) {
            return;
        }
        List<Long> removed = new ArrayList<>();
        Matcher matcher = IMID.matcher(r.body);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            if (id != g.owner && g.members.containsKey(id)) {
                removed.add(id);
            }
        }
        List<Long> told = new ArrayList<>(g.members.keySet());
        for (long id : removed) {
            g.members.remove(id);
            g.managers.remove(id);
        }
        g.timestamp++;
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        for (long id : told) {
            push(id, notify("hchat", "delete_member_notify").put("gid", g.gid).put("quiet", 0).put("s_basemsgid", sBase)
                    .body("<delete_member_notify gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" manager=\""
                            + c.account.imid + "\" manager_lid=\"" + esc(c.account.account) + "\" name=\"" + esc(g.name)
                            + "\" is_auto_name=\"0\">" + membersXml(g, removed) + "</delete_member_notify>"), null);
        }
    }

    private void groupQuit(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        long me = c.account.imid;
        if (g == null || !g.members.containsKey(me)) {
            c.write(answer(r, 404));
            return;
        }
        if (g.owner == me) {
            // The owner has to transfer or disband first.
            c.write(answer(r, 403).put("error_msg", "owner cannot quit").put("error_msg_en", "owner cannot quit"));
            return;
        }
        g.members.remove(me);
        g.managers.remove(me);
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        List<Long> told = new ArrayList<>(g.members.keySet());
        told.add(me);
        for (long id : told) {
            push(id, notify("hchat", "quit_notify").put("gid", g.gid).put("chat_type", g.chatType).put("uid", me)
                    .put("lid", c.account.account).put("quiet", 0).put("s_basemsgid", sBase)
                    .body("<quit_notify gid=\"" + g.gid + "\" name=\"" + esc(g.name) + "\" is_auto_name=\"0\" acceptor=\"0\" lid=\""
                            + esc(c.account.account) + "\"/>"), null);
        }
    }

    private void groupDisband(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null) {
            c.write(answer(r, 404));
            return;
        }
        if (g.owner != c.account.imid) {
            c.write(answer(r, 403));
            return;
        }
        groups.remove(g.gid);
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "disband_notify").put("gid", g.gid).put("s_basemsgid", sBase)
                    .body("<disband_notify gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\" name=\"" + esc(g.name) + "\"/>"), null);
        }
    }

    private static final Pattern ACCEPTOR = Pattern.compile("acceptor=\"(\\d+)\"");

    private void groupTransfer(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        Matcher am = ACCEPTOR.matcher(r.body);
        long acceptor = am.find() ? Long.parseLong(am.group(1)) : r.getLong("acceptor");
        if (g == null || g.owner != c.account.imid || !g.members.containsKey(acceptor)) {
            c.write(answer(r, g == null ? 404 : 403));
            return;
        }
        g.owner = acceptor;
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "transfer_notify").put("gid", g.gid).put("chat_type", g.chatType).put("s_basemsgid", sBase)
                    .body("<transfer_notify gid=\"" + g.gid + "\" acceptor=\"" + acceptor + "\"/>"), null);
        }
    }

    private static final Pattern INFO = Pattern.compile("\\s(name|bulletin|desc|manage_mode|at_all_ability|search_ability|quiet_quit|email_ability|inner_group)=\"([^\"]*)\"");

    private void groupSetInfo(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null || !g.members.containsKey(c.account.imid)) {
            c.write(answer(r, g == null ? 404 : 403));
            return;
        }
        Matcher matcher = INFO.matcher(r.body);
        while (matcher.find()) {
            String value = unesc(matcher.group(2));
            switch (matcher.group(1)) {
                case "name":
                    g.name = value;
                    break;
                case "bulletin":
                    g.bulletin = value;
                    g.bulletinTime = System.currentTimeMillis() / 1000;
                    break;
                case "manage_mode":
                    g.manageMode = Integer.parseInt(value);
                    break;
                case "at_all_ability":
                    g.atAllAbility = Integer.parseInt(value);
                    break;
                case "search_ability":
                    g.searchAbility = Integer.parseInt(value);
                    break;
                case "quiet_quit":
                    g.quietQuit = Integer.parseInt(value);
                    break;
                case "email_ability":
                    g.emailAbility = Integer.parseInt(value);
                    break;
                case "inner_group":
                    g.innerGroup = Integer.parseInt(value);
                    break;
                default:
                    g.desc = value;
                    break;
            }
        }
        g.timestamp++;
        c.write(answer(r, 200).put("gid", g.gid));
        long sBase = nextServerMsgId();
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "set_info_notify").put("gid", g.gid).put("chat_type", g.chatType)
                    .put("uid", c.account.imid).put("lid", c.account.account).put("s_basemsgid", sBase)
                    .body(r.body.replaceFirst("<group", "<group gid=\"" + g.gid + "\" chat_type=\"" + g.chatType + "\""
                            + (r.body.contains(" bulletin=") ? " bulletin_time=\"" + g.bulletinTime + "\"" : ""))), null);
        }
    }

    private static final Pattern CARD = Pattern.compile("<card[^>]*?\\sname=\"([^\"]*)\"");

    private void groupSetCard(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null || !g.members.containsKey(c.account.imid)) {
            c.write(answer(r, g == null ? 404 : 403));
            return;
        }
        Matcher matcher = CARD.matcher(r.body);
        String card = matcher.find() ? unesc(matcher.group(1)) : "";
        g.cards.put(c.account.imid, card);
        c.write(answer(r, 200).put("gid", g.gid));
        for (long id : g.members.keySet()) {
            push(id, notify("hchat", "set_card_notify").put("gid", g.gid).put("uid", c.account.imid)
                    .body("<card imid=\"" + c.account.imid + "\" name=\"" + esc(card) + "\"/>"), null);
        }
    }

    /** All member cards of a group in one page (code 200: no more pages). */
    private void groupGetCards(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        if (g == null || !g.members.containsKey(c.account.imid)) {
            c.write(answer(r, g == null ? 404 : 403));
            return;
        }
        StringBuilder body = new StringBuilder("<cards>");
        for (Map.Entry<Long, String> e : g.cards.entrySet()) {
            body.append("<card imid=\"").append(e.getKey()).append("\" name=\"").append(esc(e.getValue())).append("\"/>");
        }
        c.write(answer(r, 200).put("gid", g.gid).put("timestamp", g.timestamp).body(body.append("</cards>").toString()));
    }

    private static final Pattern SCHEME = Pattern.compile("scheme=\"(\\d+)\"");

    /** The member's own message scheme of a group (body &lt;msg_scheme scheme="N" /&gt;). */
    private void groupSetScheme(Conn c, ImPacket r) {
        Group g = groups.get(r.getLong("gid"));
        Matcher matcher = SCHEME.matcher(r.body == null ? "" : r.body);
        if (g == null || !g.members.containsKey(c.account.imid) || !matcher.find()) {
            c.write(answer(r, g == null ? 404 : 403));
            return;
        }
        g.schemes.put(c.account.imid, Integer.parseInt(matcher.group(1)));
        c.write(answer(r, 200).put("gid", g.gid));
    }

    /** The member's schemes of the groups in group_ids ("1,2,3"). */
    private void groupGetSchemes(Conn c, ImPacket r) {
        StringBuilder body = new StringBuilder("<groups>");
        String ids = r.get("group_ids");
        for (String id : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
            Group g = groups.get(Long.parseLong(id.trim()));
            if (g != null && g.members.containsKey(c.account.imid)) {
                body.append("<group id=\"").append(g.gid).append("\" scheme=\"")
                        .append(g.schemes.getOrDefault(c.account.imid, 1)).append("\"/>");
            }
        }
        c.write(answer(r, 200).body(body.append("</groups>").toString()));
    }

    // ---------------------------------------------------------------- helpers

    // ---------------------------------------------------------------- voice conferences (multimedia)

    /** One call: type 1 two-party, 0 multi-party; members by imid with their state (0 invited, 3 in the talk). */
    static final class Conf {
        final long cid;
        final String sid;
        /** 1 two-party, 0 multi-party (a two-party call with a member added becomes one) */
        int type;
        final long id;
        final long owner;
        final Map<Long, Integer> members = new LinkedHashMap<>();
        /** members who hung up while the others talk on (the user's conferences still list it) */
        final Set<Long> left = ConcurrentHashMap.newKeySet();
        /** 1 ringing, 2 talking, 4 cancelled, 5 rejected, 6 ended */
        int state = 1;

        Conf(long cid, int type, long id, long owner) {
            this.cid = cid;
            this.sid = "s" + cid;
            this.type = type;
            this.id = id;
            this.owner = owner;
        }
    }

    private final Map<Long, Conf> confs = new ConcurrentHashMap<>();
    private final AtomicLong nextCid = new AtomicLong(7000001L);
    private static final Pattern MEMBER_IMID = Pattern.compile("<member[^>]*?\\simid=\"(\\d+)\"");

    private static List<Long> memberIds(String body) {
        List<Long> ids = new ArrayList<>();
        Matcher m = MEMBER_IMID.matcher(body == null ? "" : body);
        while (m.find()) {
            ids.add(Long.parseLong(m.group(1)));
        }
        return ids;
    }

    /** A member with its state and its status: 4 in the talk, 1 being called (offline="1" while it has no connection). */
    private String memberXml(String tag, long imid, int state) {
        Account a = accountsById.get(imid);
        return "<" + tag + " imid=\"" + imid + "\" lid=\"" + esc(a != null ? a.account : "") + "\" name=\""
                + esc(a != null ? a.nickname : "") + "\" state=\"" + state + "\" status=\"" + (state == 3 ? 4 : state == 0 ? 1 : 0)
                + (state == 0 && a != null && !isOnline(a) ? "\" offline=\"1" : "") + "\" plat=\"android\" version=\"1.0\"" + (phonesById.containsKey(imid) ? " phone_type=\"1\" phone=\"" + esc(phonesById.get(imid)) + "\"" : "")
                + "/>";
    }

    private String membersXml(Conf f, String root) {
        StringBuilder b = new StringBuilder("<" + root + ">");
        for (Map.Entry<Long, Integer> e : f.members.entrySet()) {
            b.append(memberXml("member", e.getKey(), e.getValue()));
        }
        return b.append("</" + root + ">").toString();
    }

    /** A notify about conference f from uid; the "id" of a two-party call is the other party, seen from to. */
    private ImPacket confNotify(Conf f, String method, long uid, long to) {
        long id = f.type == 1 ? (to == f.owner ? other(f, f.owner) : f.owner) : f.id;
        return notify("multimedia", method).put("type", f.type).put("id", id).put("cid", f.cid).put("sid", f.sid)
                .put("uid", uid).put("plat", "android").put("s_basemsgid", nextServerMsgId()).put("upgrade", 0);
    }

    private static long other(Conf f, long imid) {
        for (long m : f.members.keySet()) {
            if (m != imid) {
                return m;
            }
        }
        return 0;
    }

    /** Sends the notify built for each member of f but skip (every connection of theirs but from). */
    private void pushConf(Conf f, long skip, Conn from, java.util.function.Function<Long, ImPacket> build) {
        for (long m : new ArrayList<>(f.members.keySet())) {
            if (m != skip) {
                push(m, build.apply(m), from);
            }
        }
    }

    private Conf conf(ImPacket r) {
        return confs.get(r.getLong("cid"));
    }

    private void endConf(Conf f, int state) {
        f.state = state;
        confs.remove(f.cid);
    }

    /**
     * multimedia:create: a two-party call to "id" (the answer names the callee), or a multi-party
     * call to the members of the body (the answer names them all).
     */
    private void confCreate(Conn c, ImPacket r) {
        long self = c.account.imid;
        int type = (int) r.getLong("type");
        List<Long> invitees = type == 1 ? Collections.singletonList(r.getLong("id")) : memberIds(r.body);
        Conf f = new Conf(nextCid.getAndIncrement(), type, type == 1 ? 0 : r.getLong("id"), self);
        f.members.put(self, 3);
        for (long m : invitees) {
            if (m != self && (accountsById.containsKey(m) || phonesById.containsKey(m))) {
                f.members.put(m, 0);
            }
        }
        if (f.members.size() < 2) {
            c.write(answer(r, 404).put("type", type));
            return;
        }
        confs.put(f.cid, f);
        c.write(answer(r, 200).put("type", type).put("ring", 1).put("cid", f.cid).put("sid", f.sid).put("relay_id", 1)
                .put("upgrade", 0).body(type == 1 ? "<member_set>" + memberXml("member", other(f, self), 0) + "</member_set>"
                        : membersXml(f, "create_multimedia")));
        String inviter = memberXml("inviter", self, 3);
        pushConf(f, self, c, to -> confNotify(f, "create_notify", self, to).put("ring", 1).put("call_type", 0)
                .body("<create_multimedia>" + inviter + membersXml(f, "member_set") + "</create_multimedia>"));
        // the phone gateway: a rung number picks up at once
        for (long m : invitees) {
            if (phonesById.containsKey(m)) {
                f.members.put(m, 3);
                f.state = 2;
                String joiner = "<member imid=\"" + m + "\" phone_type=\"1\" phone=\"" + esc(phonesById.get(m)) + "\" state=\"3\" status=\"4\"/>";
                push(self, confNotify(f, "join_notify", m, self).put("scene", "default").body("<join>" + joiner + "</join>"), null);
            }
        }
    }

    /** Phone numbers called through the gateway, by the id each was given (the phone range 4110000000 up). */
    private final Map<Long, String> phonesById = new ConcurrentHashMap<>();
    private final AtomicLong nextPhoneId = new AtomicLong(4110000001L);

    /** multimedia:id_alloc: each phone number of the body gets its id, the same one each time. */
    private void phoneIdAlloc(Conn c, ImPacket r) {
        StringBuilder b = new StringBuilder("<data>");
        Matcher m = Pattern.compile("<phone[^>]*?\\svalue=\"([^\"]*)\"").matcher(r.body == null ? "" : r.body);
        while (m.find()) {
            String number = unesc(m.group(1));
            long id;
            synchronized (phonesById) {
                id = phonesById.entrySet().stream().filter(e -> e.getValue().equals(number)).map(Map.Entry::getKey)
                        .findFirst().orElseGet(() -> {
                            long n = nextPhoneId.getAndIncrement();
                            phonesById.put(n, number);
                            return n;
                        });
            }
            b.append("<phone value=\"").append(esc(number)).append("\" id=\"").append(id).append("\" name=\"")
                    .append(esc(number)).append("\" flag=\"0\" whole_value=\"").append(esc(number)).append("\"/>");
        }
        c.write(answer(r, 200).put("type", r.get("type")).body(b.append("</data>").toString()));
    }

    /** multimedia:join: the user takes part; the others hear of it, the user's other clients stop ringing. */
    private void confJoin(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        if (f == null) {
            c.write(answer(r, 404).put("type", r.get("type")).put("cid", r.get("cid")));
            return;
        }
        f.members.put(self, 3);
        f.state = 2;
        c.write(answer(r, 200).put("type", f.type).put("cid", f.cid).put("sid", f.sid).put("relay_id", 1));
        String joiner = memberXml("member", self, 3);
        pushConf(f, -1, c, to -> confNotify(f, "join_notify", self, to).put("scene", "default").body("<join>" + joiner + "</join>"));
    }

    /** multimedia:add_member: the members of the body are invited; everyone in the call is told. */
    private void confAddMember(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        if (f == null) {
            c.write(answer(r, 404).put("type", r.get("type")));
            return;
        }
        StringBuilder added = new StringBuilder();
        for (long m : memberIds(r.body)) {
            if (!f.members.containsKey(m) && accountsById.containsKey(m)) {
                f.members.put(m, 0);
                added.append(memberXml("member", m, 0));
            }
        }
        // members added to a two-party call (type 2) turn it into a multi-party one
        int type = f.type == 1 && r.getLong("type") == 2 ? 2 : f.type;
        if (type == 2) {
            f.type = 0;
        }
        c.write(answer(r, 200).put("type", type).put("scene", r.headers.getOrDefault("scene", "default")).put("upgrade", 0)
                .body("<add_member>" + added + "</add_member>"));
        String inviter = memberXml("inviter", self, 3);
        // everyone in the call is told, the inviter's own clients too
        pushConf(f, -1, null, to -> confNotify(f, "add_member_notify", self, to).put("type", type)
                .put("scene", r.headers.getOrDefault("scene", "default")).body("<add_member>" + inviter + added + "</add_member>"));
    }

    /** multimedia:member_action: remove_member drops the members of the body; other actions (mute ...) are passed on. */
    private void confMemberAction(Conn c, ImPacket r) {
        Conf f = conf(r);
        String action = r.headers.getOrDefault("action", "");
        if (f == null) {
            c.write(answer(r, 404).put("type", r.get("type")).put("action", action));
            return;
        }
        StringBuilder result = new StringBuilder("<member_set>");
        List<Long> ids = memberIds(r.body);
        for (long m : ids) {
            result.append("<member imid=\"").append(m).append("\" code=\"").append(f.members.containsKey(m) ? 0 : 404)
                    .append("\" phone_type=\"-1\"/>");
        }
        result.append("</member_set>");
        List<Long> before = new ArrayList<>(f.members.keySet());
        if ("remove_member".equals(action)) {
            f.members.keySet().removeAll(ids);
        }
        c.write(answer(r, 200).put("type", f.type).put("action", action).body(result.toString()));
        for (long m : before) {
            push(m, confNotify(f, "member_action_notify", c.account.imid, m).put("action", action).body(result.toString()), c);
        }
        if (f.members.size() < 2) {
            endConf(f, 6);
        }
    }

    /**
     * multimedia:leave: the user hangs up; a call with one member left, or with the gateway's numbers alone, ends.
     * One leave at a time: two members leaving together would each count the other in, and the call would go on.
     */
    private synchronized void confLeave(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        c.write(answer(r, f == null ? 404 : 200).put("cid", r.get("cid")));
        if (f == null) {
            return;
        }
        int alive = 0;
        for (Map.Entry<Long, Integer> e : f.members.entrySet()) {
            alive += e.getKey() != self && e.getValue() == 3 ? 1 : 0;
        }
        int left = alive;
        pushConf(f, -1, c, to -> confNotify(f, "leave_notify", self, to).put("reason", r.headers.getOrDefault("reason", "0"))
                .put("scene", r.headers.getOrDefault("scene", "default")).put("alive_num", left).put("keepalive", 0));
        f.members.remove(self);
        f.left.add(self);
        if (f.type == 1 || alive < 2 || f.members.keySet().stream().noneMatch(accountsById::containsKey)) {
            endConf(f, 6);
        }
    }

    /** multimedia:cancel: the caller gives up before anyone answered. */
    private void confCancel(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        c.write(answer(r, f == null ? 404 : 200).put("cid", r.get("cid")).put("reason", r.headers.getOrDefault("reason", "0")));
        if (f != null) {
            pushConf(f, -1, c, to -> confNotify(f, "cancel_notify", self, to).put("reason", r.headers.getOrDefault("reason", "0")));
            endConf(f, 4);
        }
    }

    /** multimedia:reject: an invitee declines; a two-party call ends with it. */
    private void confReject(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        c.write(answer(r, f == null ? 404 : 200).put("type", r.get("type")).put("reason", r.headers.getOrDefault("reason", "0")));
        if (f == null) {
            return;
        }
        String rejecter = memberXml("member", self, 5);
        pushConf(f, -1, c, to -> confNotify(f, "reject_notify", self, to).put("reason", r.headers.getOrDefault("reason", "0"))
                .put("source_id", "").put("source_name", "").body("<reject>" + rejecter + "</reject>"));
        f.members.remove(self);
        if (f.type == 1 || f.members.size() < 2) {
            endConf(f, 5);
        }
    }

    /** multimedia:status: the user's media status in the call, passed to the other members. */
    private void confStatus(Conn c, ImPacket r) {
        Conf f = conf(r);
        long self = c.account.imid;
        c.write(answer(r, 200).put("cid", r.get("cid")));
        if (f != null) {
            pushConf(f, self, null, to -> confNotify(f, "status_notify", self, to).put("from", self)
                    .put("status", r.headers.getOrDefault("status", "0")).put("ability", r.headers.getOrDefault("ability", "0")));
        }
    }

    /** multimedia:query_confsta: the state of each conference of the body (6 when it is over). */
    private void confQueryState(Conn c, ImPacket r) {
        StringBuilder b = new StringBuilder("<conflist>");
        Matcher m = Pattern.compile("<conf[^>]*?\\scid=\"(\\d+)\"").matcher(r.body);
        while (m.find()) {
            Conf f = confs.get(Long.parseLong(m.group(1)));
            b.append("<conf cid=\"").append(m.group(1)).append("\" sid=\"").append(f == null ? "" : f.sid)
                    .append("\" upgrade=\"0\" status=\"").append(f == null ? 6 : f.state).append("\"/>");
        }
        c.write(answer(r, 200).put("uid", c.account.imid).body(b.append("</conflist>").toString()));
    }

    /** multimedia:query_usrconf: the conferences the user is a member of, or left while they go on. */
    private void confQueryUser(Conn c, ImPacket r) {
        long self = c.account.imid;
        StringBuilder b = new StringBuilder("<conflist>");
        for (Conf f : confs.values()) {
            if (f.members.containsKey(self) || f.left.contains(self)) {
                b.append("<conf cid=\"").append(f.cid).append("\" id=\"").append(f.type == 1 ? other(f, self) : f.id)
                        .append("\" type=\"").append(f.type).append("\" sid=\"").append(f.sid).append("\" state=\"")
                        .append(f.state).append("\" upgrade=\"0\">");
                // the user's own entry is <self>, the others <member>
                for (Map.Entry<Long, Integer> e : f.members.entrySet()) {
                    b.append(memberXml(e.getKey() == self ? "self" : "member", e.getKey(), e.getValue()));
                }
                b.append(f.members.containsKey(self) ? "" : memberXml("self", self, 6));
                b.append("</conf>");
            }
        }
        c.write(answer(r, 200).put("uid", self).put("status", 0).body(b.append("</conflist>").toString()));
    }

    /** multimedia:get_member: the members of a conference. */
    private void confGetMember(Conn c, ImPacket r) {
        Conf f = conf(r);
        if (f == null) {
            c.write(answer(r, 404).put("cid", r.get("cid")));
            return;
        }
        c.write(answer(r, 200).put("cid", f.cid).put("status", f.state).put("timestamp", System.currentTimeMillis())
                .put("upgrade", 0).body(membersXml(f, "member_set")));
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unesc(String s) {
        return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // closing
            }
        }
    }
}
