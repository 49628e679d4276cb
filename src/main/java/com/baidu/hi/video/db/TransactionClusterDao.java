/*
 * Converts video transfer clusters to and from rows of the transaction_cluster table for the
 * signed-in account. getInstance caches one DAO per account name in the inherited instanceMap.
 * toContentValues flattens a cluster into column values for writes. readMessage rebuilds a
 * download or upload cluster from a cursor row and attaches the chat record looked up by message
 * id and type. toEntity and the Object overload of toContentValues hand the base class's generic
 * calls to these two, and getColumns and getTableName give the base class the column list and
 * table name.
 */
package com.baidu.hi.video.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.video.download.DownloadTransactionCluster;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.video.download.UploadTransactionCluster;

/**
 * Reads and writes TransactionCluster rows in the "transaction_cluster" table. There is one
 * instance per user name, held in instanceMap.
 */
public class TransactionClusterDao extends BaseDBUtil {
    private static final String TABLE_NAME = "transaction_cluster";
    /**
     * Returned by getColumns; _id is read back by readMessage but is never written by
     * toContentValues.
     */
    private static final String[] COLUMNS = {"_id", "msg_id", "msg_type", "next_element", "element_amount", "video", "type",
            "state"};

    @Override
    public Object toEntity(final Cursor cursor) {
        return readMessage(cursor);
    }

    @Override
    public ContentValues toContentValues(final Object entiy) {
        // The cast throws ClassCastException if the base class passes anything other than a
        // TransactionCluster.
        return toContentValues((TransactionCluster) entiy);
    }

    private TransactionClusterDao(final String userName) {
        super(userName);
    }

    public static TransactionClusterDao getInstance() {
        String username = AccountManager.getInstance().getAccount();
        TransactionClusterDao transactionClusterDBUtil = null;
        // With a null or empty account nothing is looked up or created, so null goes to
        // checkInstance and, if that call returns, null is returned.
        if (username != null && !username.isEmpty()) {
            // Example: account "user1" gives the key "user1_TransactionClusterDBUtil"; the suffix
            // keeps this DAO's entry apart from other keys in instanceMap.
            String dbKey = username + "_TransactionClusterDBUtil";
            transactionClusterDBUtil = (TransactionClusterDao) instanceMap.get(dbKey);
            if (transactionClusterDBUtil == null) {
                synchronized (TransactionClusterDao.class) {
                    // Second lookup under the lock: two threads that both missed above would
                    // otherwise each create and store their own instance.
                    transactionClusterDBUtil = (TransactionClusterDao) instanceMap.get(dbKey);
                    if (transactionClusterDBUtil == null) {
                        transactionClusterDBUtil = new TransactionClusterDao(username);
                        instanceMap.put(dbKey, transactionClusterDBUtil);
                    }
                }
            }
        }
        checkInstance(transactionClusterDBUtil, username, "TransactionClusterDBUtil");
        return transactionClusterDBUtil;
    }

    /**
     * entity转contentValues
     * @param transactionCluster entity
     * @return contentValues
     */
    public ContentValues toContentValues(final TransactionCluster transactionCluster) {
        if (null == transactionCluster) {
            return null;
        }
        // _id is not put, so a write never sets the row id. next_element takes the current index
        // and element_amount the priority, the same pairing readMessage uses when reading back.
        ContentValues values = new ContentValues();
        values.put("msg_id", transactionCluster.getMsgId());
        values.put("msg_type", transactionCluster.getMsgType());
        values.put("next_element", transactionCluster.getCurrentIndex());
        values.put("element_amount", transactionCluster.getPriority());
        values.put("video", transactionCluster.getVideoKey());
        values.put("type", transactionCluster.getType());
        values.put("state", transactionCluster.getState());
        return values;
    }

    /**
     * Writes the cluster's row where column equals value.
     */
    public boolean update(String column, TransactionCluster cluster, long value) {
        return updateByColumn(toContentValues(cluster), column, value);
    }

    /**
     * 将cursor对应的行转换成TransactionCluster
     * @param cursor 当前行
     * @return transactionCluster
     */
    public TransactionCluster readMessage(final Cursor cursor) {
        // The cursor must already sit on a row that has type, msg_type, msg_id and the other
        // mapped columns.
        if (cursor == null) {
            return null;
        }

        TransactionCluster transactionCluster = null;
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
        long msgId = cursor.getLong(cursor.getColumnIndex("msg_id"));
        // A cluster is never built without its chat record, so a row whose message is not found
        // yields null even when its type is valid.
        ChatInformation chatInformation = ChatManager.getInstance().getChatInformation(msgId, msgType);
        if (chatInformation == null) {
            return null;
        }
        // type 0: download, type 1: upload
        if (type == 0) {
            transactionCluster = new DownloadTransactionCluster(chatInformation);
        } else if (type == 1) {
            transactionCluster = new UploadTransactionCluster(chatInformation);
        } else {
            // Any type other than 0 or 1 returns null before any other column is read; for
            // example, a row with type 2 is dropped.
            return transactionCluster;
        }
        // The row id is kept as the cluster's cache index.
        transactionCluster.setCacheIndex(cursor.getInt(cursor.getColumnIndex("_id")));
        transactionCluster.setCurrentIndex(cursor.getInt(cursor.getColumnIndex("next_element")));
        transactionCluster.setPriority(cursor.getInt(cursor.getColumnIndex("element_amount")));
        // The video column holds the string written from getVideoKey, and restoreVideoEntity
        // rebuilds the video from it.
        String videoString = cursor.getString(cursor.getColumnIndex("video"));
        transactionCluster.restoreVideoEntity(videoString);
        transactionCluster.setState(cursor.getInt(cursor.getColumnIndex("state")));
        return transactionCluster;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
