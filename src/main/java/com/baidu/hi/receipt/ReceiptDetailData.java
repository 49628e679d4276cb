package com.baidu.hi.receipt;

import java.util.List;

/**
 * 回执详情: 已读和未读的 imid, members 是已读者读回执的时间 (与 readIds 一一对应).
 */
public class ReceiptDetailData {
    public List<Long> readIds;
    public List<Long> unreadIds;
    public List<Long> members;
}
