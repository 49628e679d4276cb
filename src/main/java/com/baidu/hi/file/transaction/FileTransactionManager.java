/*
 * Process-wide singleton, created lazily with double-checked locking, that forwards every call to
 * the static TransactionRegistry keyed by the transaction's int id.
 */
package com.baidu.hi.file.transaction;

import java.util.List;

/**
 * 传输管理器
 */

public class FileTransactionManager {

    /**
     * volatile so that the unlocked first check sees a fully constructed instance.
     */
    private static volatile FileTransactionManager instance;

    private FileTransactionManager() {
    }

    public static FileTransactionManager getInstance() {
        if (null == instance) {
            synchronized (FileTransactionManager.class) {
                if (null == instance) {
                    instance = new FileTransactionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加任务
     */
    public void addTransaction(int id, FileTransaction transaction) {
        TransactionRegistry.register(id, transaction);
    }

    /**
     * 返回任务
     */
    public FileTransaction getTransaction(int id) {
        return TransactionRegistry.get(id);
    }

    /**
     * 删除任务
     */
    public void removeTransaction(int id) {
        TransactionRegistry.unregister(id);
    }

    /**
     * 返回所有的任务
     */
    public List<FileTransaction> getAllTransactions() {
        return TransactionRegistry.getAll();
    }
}
