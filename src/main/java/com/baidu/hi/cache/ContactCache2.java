/*
 * Process-wide store of public accounts keyed by id that fills itself lazily: getContact falls
 * back to PublicAccountDBUtil on a miss, while getContactFromCache never reads storage; update and
 * remove change memory only.
 */
package com.baidu.hi.cache;

import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.entity.PublicAccount;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accounts in memory, by id.
 */
public class ContactCache2 {

    private static final ContactCache2 INSTANCE = new ContactCache2();

    private final ConcurrentHashMap<Long, PublicAccount> accounts = new ConcurrentHashMap<>();

    public static ContactCache2 getInstance() {
        return INSTANCE;
    }

    /** The cached account, else the stored one (which is then cached). */
    public PublicAccount getContact(long id) {
        PublicAccount account = accounts.get(id);
        // When the DB util instance is null a miss stays null without a lookup, and a null from
        // findById is not cached, so later calls query again.
        if (account == null && PublicAccountDBUtil.getInstance() != null) {
            account = PublicAccountDBUtil.getInstance().findById(id);
            if (account != null) {
                accounts.put(id, account);
            }
        }
        return account;
    }

    /** The cached account only. */
    public PublicAccount getContactFromCache(long id) {
        return accounts.get(id);
    }

    public void update(PublicAccount account) {
        accounts.put(account.getPublicAccountId(), account);
    }

    public void remove(long id) {
        accounts.remove(id);
    }
}
