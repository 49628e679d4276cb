/*
 * Maps HTTP header names to fixed integer codes and back. Each constant pairs a code with the
 * exact header text. The two parse methods scan every constant in declaration order and fall back
 * to UNKNOWN when nothing matches.
 */
package com.baidu.hi.file.bos;

public enum BosHeaderType {
    UNKNOWN(0, "Unknown"), HOST(1, "Host"), DATE(2, "Date"), AUTHORIZATION(3, "Authorization"), CONTENT_TYPE(4,
            "Content-Type"), CONTENT_LENGTH(5, "Content-Length"), CONTENT_MD5(6, "Content-Md5"), ETAG(7,
            "ETag"), RANGE(8, "Range"), CONTENT_RANGE(9, "Content-Range"), X_BCE_REQUEST_ID(10,
            "x-bce-request-id"), X_BCE_DEBUG_ID(11, "x-bce-debug-id"), USER_AGENT(12, "User-Agent"), ACCEPT(13,
            "Accept"), CACHE_CONTROL(14, "Cache-Control"), PRAGMA(15, "Pragma"), EXPECT(16, "Expect");

    private final int code;
    private final String literal;

    /**
     * Private, so codes are only compared inside the enum, as parse(int) does.
     */
    private int getCode() {
        return this.code;
    }

    public String getName() {
        return this.literal;
    }

    BosHeaderType(int code, String literal) {
        this.code = code;
        this.literal = literal;
    }

    public static BosHeaderType parse(int code) {
        BosHeaderType[] constants = values();
        int count = constants.length;

        for (int j = 0; j < count; ++j) {
            BosHeaderType type = constants[j];
            if (type.getCode() == code) {
                return type;
            }
        }

        // A code outside 0 to 16, such as 99, falls through to UNKNOWN, which is also what code 0
        // returns.
        return UNKNOWN;
    }

    /**
     * Matching uses equals, so it is exact and case-sensitive: "content-type" gives UNKNOWN, not
     * CONTENT_TYPE. A null literal also gives UNKNOWN.
     */
    public static BosHeaderType parse(String literal) {
        BosHeaderType[] constants = values();
        int count = constants.length;
        for (int j = 0; j < count; ++j) {
            BosHeaderType type = constants[j];
            if (type.getName().equals(literal))
                return type;
        }

        return UNKNOWN;
    }
}
