/*
 * Sequenced response that maps allocation keys to IdAllocEntry values.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.IdAllocEntry;

import java.util.Map;

public class QueryIdAllocResponse extends SeqResponse {
    private Map<String, IdAllocEntry> idAllocMap;

    /**
     * Returns the entry for the key, or null when the map is unset or the key has no entry. Only
     * the missing-key case writes an error log containing the key.
     */
    public IdAllocEntry getAllocation(String allocKey) {
        if (idAllocMap != null) {
            if (idAllocMap.get(allocKey) != null) {
                return idAllocMap.get(allocKey);
            } else {
                LogUtil.voipError("QueryIdAllocResponse", allocKey);
            }
        }
        return null;
    }

    public void setIdAllocMap(Map<String, IdAllocEntry> idAllocMap) {
        this.idAllocMap = idAllocMap;
    }
}
