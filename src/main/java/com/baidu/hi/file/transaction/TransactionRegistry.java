/*
 * Keeps one static map from integer key to FileTransaction, shared by every caller in the process,
 * so transactions can be registered, looked up, removed and listed.
 */
package com.baidu.hi.file.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TransactionRegistry {

    private static final Map<Integer, FileTransaction> transactions = new ConcurrentHashMap<>();

    static FileTransaction get(int key) {
        return transactions.get(key);
    }

    static void register(int key, FileTransaction transaction) {
        // Registering a key that is already present replaces the earlier transaction.
        transactions.put(key, transaction);
    }

    static void unregister(int key) {
        transactions.remove(key);
    }

    /**
     * Returns a new list, so later changes to the map do not affect it.
     */
    static List<FileTransaction> getAll() {
        List<FileTransaction> values = new ArrayList<>();
        Set<Integer> keys = transactions.keySet();
        for (Integer key : keys) {
            FileTransaction value = transactions.get(key);
            // A key removed between reading keySet and calling get yields null and is skipped.
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

}
