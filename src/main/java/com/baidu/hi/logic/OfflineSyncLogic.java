package com.baidu.hi.logic;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.EventListSyncCommand;
import com.baidu.hi.cache.ChatListCache;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.net.NetworkManager;

/**
 * What came in while the account was off line, fetched after each login: the messages, the
 * friend and group notices and the events of each chat in the list.
 */
public class OfflineSyncLogic {

    private static final OfflineSyncLogic instance = new OfflineSyncLogic();

    public static OfflineSyncLogic getInstance() {
        return instance;
    }

    /** The messages after the newest one stored. */
    public void syncMessages(long lts) {
        OfflineMessageLogic.getInstance().setFetchAllowed(true);
        OfflineMessageLogic.getInstance().beginOfflineFetch();
    }

    /** The friend and group notices since lts. */
    public void syncNotices(long lts) {
        NetworkManager.getInstance().send(new BaseCommand3("msg", "verify_list", "1.0") {
            {
                addParam("timestamp", String.valueOf(lts));
            }

            @Override
            protected String buildBody() {
                return null;
            }
        });
    }

    /** The events of every chat in the list since lts. */
    public void syncEvents(long lts) {
        for (Conversation conversation : ChatListCache.getChatList()) {
            NetworkManager.getInstance().send(new EventListSyncCommand(conversation.getOppositeUid(),
                    conversation.getType(), lts));
        }
    }
}
