package com.baidu.hi.logic;

/**
 * Whether the account database is opened with a key. DBHelper opens it with an empty key, so it
 * is not encrypted.
 */
public final class DatabaseEncryptionLogic {

    private DatabaseEncryptionLogic() {
    }

    public static boolean isDatabaseEncrypted() {
        return false;
    }
}
