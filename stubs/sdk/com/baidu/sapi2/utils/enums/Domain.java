// Stand-in for the passport SDK's environment enum (com.baidu.sapi2), which cannot be had.
package com.baidu.sapi2.utils.enums;

public enum Domain {
    DOMAIN_ONLINE, DOMAIN_QA, DOMAIN_RD
}
