/*
 * Mock singleton that answers conference queries with canned protocol replies sent through
 * MessageSender. User conference queries follow the scenario held in actionType, while conference
 * list and conference status queries always get a fixed 200 reply. Every reply is a header line
 * echoing the request's seq, then key:value lines joined by CRLF, a blank line, and a text body
 * whose length goes in content-length.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.ActionProvider;
import com.baidu.hi.utils.MessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.voice.callprotocol.CallStatusQueryCommand;
import com.baidu.hi.voice.callprotocol.QueryConfStateRequest;
import com.baidu.hi.voice.callprotocol.UserConfQuery;
import com.baidu.hi.voice.entities.Conference;

import java.util.ArrayList;
import java.util.List;

public class MockQuery extends MessageSender implements ActionProvider {

    private static volatile MockQuery instance;

    private final List<MockAction> actions = new ArrayList<>();

    /**
     * Defaults to the idle scenario; nothing in this class changes it, and onUserConfQuery handles
     * only the QUERY_USR_CONF values.
     */
    private QueryActionType actionType = QueryActionType.QUERY_USR_CONF_IDEL;

    public enum QueryActionType {
        QUERY_CONF_STATUS_IDEL,
        QUERY_CONF_STATUS_ONGOING,
        QUERY_CONF_TIMEOUT,
        QUERY_USR_CONF_IDEL,
        QUERY_USR_CONF_ONGOING,
        QUERY_USR_CONF_NO_PERMISSION,
        QUERY_USR_CONF_TIMEOUT
    }

    private MockQuery() {

    }

    public static MockQuery getInstance() {
        if (instance == null) {
            synchronized (MockQuery.class) {
                if (instance == null) {
                    instance = new MockQuery();
                }
            }
        }
        return instance;
    }

    public void onUserConfQuery(UserConfQuery query) {
        String answerString = null;
        // Idle, ongoing and no-permission each build a reply; the user-conf timeout scenario
        // returns without sending anything, so the requester never gets an answer.
        switch (actionType) {
            case QUERY_USR_CONF_IDEL:
                answerString = buildIdleAnswer(query);
                break;
            case QUERY_USR_CONF_ONGOING:
                answerString = buildUserConfAnswer(query);
                break;
            case QUERY_USR_CONF_NO_PERMISSION:
                answerString = buildNoPermissionAnswer(query);
                break;
            case QUERY_USR_CONF_TIMEOUT:
                return;
            default:
                break;
        }
        // Any other value, such as the QUERY_CONF ones, leaves the string null and ends in this
        // exception rather than a silent drop.
        if (answerString == null) {
            throw new RuntimeException("mock query answer xml is null");
        }
        sendMessage(answerString);
    }

    /**
     * List and status queries skip the scenario switch and are answered at once.
     */
    public void onConfListQuery(CallStatusQueryCommand query) {
        String answerString = buildConfListAnswer(query);
        sendMessage(answerString);
    }

    public void onConfStatusQuery(QueryConfStateRequest query) {
        String answerString = buildConfStatusAnswer(query);
        sendMessage(answerString);
    }

    /**
     * The list body holds two fixed conf entries whose data attributes are passed through unread;
     * index, limit and time are copied from the query, so the reply mirrors its paging fields.
     */
    private String buildConfListAnswer(CallStatusQueryCommand query) {
        String confList = "<conflist>\r\n" +
                "<conf flag=\"1\" data=\"bXVsdGltZWRpYSAxLjAgTiAyNDYNCmNpZDoxMjY1NDQNCmNvbnRlbnQtbGVuZ3RoOjIyMQ0KY29udGVudC10eXBlOnRleHQNCmlkOjgyNDQ3ODYNCm1ldGhvZDpjcmVhdGVfbm90aWZ5DQpvcmRlcl9jb25mOjANCnBsYXQ6YW5kcm9pZA0KcmluZzoxDQpzX2Jhc2Vtc2dpZDoxNTQwMTY5NzQ2NTk1NDQ2Nzg1DQp0eXBlOjENCnVpZDoxMTkyMDc3ODY4DQoNCjxjb25mZXJlbmNlPgogICAgPGludml0ZXIgaW1pZD0iMTE5MjA3Nzg2OCIgbGlkPSJ0ZXN0NGhpMTQiIG5hbWU9InRlc3Q0aGkxNCIgLz4KICAgIDxtZW1iZXJfc2V0PgogICAgICAgIDxtZW1iZXIgaW1pZD0iODI0NDc4NiIgbGlkPSJzeHljaGVuamluZyIgbmFtZT0i6ZmI6Z2W8J+Ys/CfmK3wn5iK8J+YnCIgc3RhdGU9IjAiIC8+CiAgICA8L21lbWJlcl9zZXQ+CjwvY29uZmVyZW5jZT4K\" />\r\n" +
                "<conf flag=\"1\" data=\"bXVsdGltZWRpYSAxLjAgTiA0OA0KY2lkOjEyNjc3Mg0KY29udGVudC1sZW5ndGg6MjIxDQpjb250ZW50LXR5cGU6dGV4dA0KaWQ6NTAyMDc2MTcxNQ0KbWV0aG9kOmNyZWF0ZV9ub3RpZnkNCm9yZGVyX2NvbmY6MA0KcGxhdDphbmRyb2lkDQpyaW5nOjENCnNfYmFzZW1zZ2lkOjE1NDAxNzk0ODQzMzM4MzQyNDANCnR5cGU6MA0KdWlkOjgyNDQ3ODYNCg0KPGNvbmZlcmVuY2U+CiAgICA8aW52aXRlciBpbWlkPSI4MjQ0Nzg2IiBsaWQ9InN4eWNoZW5qaW5nIiBuYW1lPSLpmYjpnZbwn5iz8J+YrfCfmIrwn5icIiAvPgogICAgPG1lbWJlcl9zZXQ+CiAgICAgICAgPG1lbWJlciBpbWlkPSIxMTkyMDc3ODY4IiBsaWQ9InRlc3Q0aGkxNCIgbmFtZT0idGVzdDRoaTE0IiBzdGF0ZT0iMCIgLz4KICAgIDwvbWVtYmVyX3NldD4KPC9jb25mZXJlbmNlPgo=\" />\r\n" +
                "</conflist>\r\n";
        // content-length is the char count of the body string as built, and the blank CRLF line
        // ends the headers before the body is appended.
        String result = "multimedia 1.0 A " + query.seq + "\r\n" +
                "method:query_conf_list\r\n" +
                "uid:" + AccountManager.getInstance().getCurrentImid() + "\r\n" +
                "code:200\r\n" +
                "index:" + query.index + "\r\n" +
                "limit:" + query.limit + "\r\n" +
                "time:" + query.time + "\r\n" +
                "plat:android\r\n" +
                "content-type:text\r\n" +
                "content-length:" + confList.length() + "\r\n" +
                "\r\n";
        result += confList;
        return result;
    }

    private String buildConfStatusAnswer(QueryConfStateRequest query) {
        StringBuilder confBuilder = new StringBuilder();
        confBuilder.append("<conflist>\r\n");
        // Every conference in the request is reported with status 1; for cids 5 and 7 the body
        // gets two conf lines, and an empty list leaves only the opening and closing conflist
        // tags.
        for (Conference conf : query.conferences) {
            confBuilder.append("<conf cid=\"" + conf.cid + "\" status=\"1\" />\r\n");
        }
        confBuilder.append("</conflist>\r\n");
        String confInfo = confBuilder.toString();

        String result = "multimedia 1.0 A " + query.seq + "\r\n" +
                "method:query_confsta\r\n" +
                "uid:" + AccountManager.getInstance().getCurrentImid() + "\r\n" +
                "code:200\r\n" +
                "plat:android\r\n" +
                "content-type:text\r\n" +
                "content-length:" + confInfo.length() + "\r\n" +
                "\r\n";
        return result + confInfo;
    }

    private String buildUserConfAnswer(UserConfQuery query) {
        // The ongoing reply lists one conf with cid 0 and type 0 plus a self entry on android, and
        // sets status 1 in the headers.
        String answerXml = "<conf_set >\r\n" +
                "<conf cid=\"0\" type=\"0\"/>\r\n" +
                "<self plat=\"android\"/>\r\n" +
                "</conf_set>\r\n";
        String result = "multimedia 1.0 A " + query.seq + "\r\n" +
                "method:query_usrconf\r\n" +
                "uid:" + AccountManager.getInstance().getCurrentImid() + "\r\n" +
                "cid:0\r\n" +
                "code:200\r\n" +
                "status:1\r\n" +
                "plat:android\r\n" +
                "content-type:text\r\n" +
                "content-length:" + answerXml.length() + "\r\n" +
                "\r\n";
        result += answerXml;
        return result;
    }

    private String buildNoPermissionAnswer(UserConfQuery query) {
        // This builder and buildIdleAnswer send the same empty conf_set body and differ only in
        // the status header, which is 3 here against 0 for idle.
        String answerXml = "<conf_set />\r\n";
        String result = "multimedia 1.0 A " + query.seq + "\r\n" +
                "method:query_usrconf\r\n" +
                "uid:" + AccountManager.getInstance().getCurrentImid() + "\r\n" +
                "cid:0\r\n" +
                "code:200\r\n" +
                "status:3\r\n" + // 无权限
                "plat:android\r\n" +
                "content-type:text\r\n" +
                "content-length:" + answerXml.length() + "\r\n" +
                "\r\n";
        result += answerXml;
        return result;
    }

    private String buildIdleAnswer(UserConfQuery query) {
        // The body is the 12-char tag <conf_set /> plus CRLF, so content-length comes out as 14.
        String answerXml = "<conf_set />\r\n";
        String result = "multimedia 1.0 A " + query.seq + "\r\n" +
                "method:query_usrconf\r\n" +
                "uid:" + AccountManager.getInstance().getCurrentImid() + "\r\n" +
                "cid:0\r\n" +
                "code:200\r\n" +
                "status:0\r\n" +
                "plat:android\r\n" +
                "content-type:text\r\n" +
                "content-length:" + answerXml.length() + "\r\n" +
                "\r\n";
        result += answerXml;
        return result;
    }

    /**
     * No actions are registered, so getActions returns an empty list and this handler has nothing
     * to react to.
     */
    @Override
    public void onAction(MockAction action) {

    }

    @Override
    public List<MockAction> getActions() {
        return actions;
    }
}
