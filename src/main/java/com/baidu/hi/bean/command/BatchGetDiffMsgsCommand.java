/*
 * Builds a batch_get_diff_msgs query for one chat. The constructor adds request params for the
 * current account, the forward flag, optional binding and sender filters, and the page size.
 * buildBody then writes a single contact element describing the message range. Start positions are
 * written as given, while stop positions are omitted when zero and capped when too large.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ChatQueryParams;

public class BatchGetDiffMsgsCommand extends BaseCommand2 {

    private final ChatQueryParams contactSet;
    private final int direction;
    private final boolean isForward;

    public BatchGetDiffMsgsCommand(ChatQueryParams params,
                                   int direction, int isForward, boolean isScanChat) {
        super("batch_get_diff_msgs", "1.0");
        // The uid comes from the account manager at construction time, not from the params object.
        addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
        addParam("is_forward", Integer.toString(isForward));
        contactSet = params;
        // queryText and keyword are sent as bind_device_id and bind_key only when non-empty, and
        // fromuid only when it is positive.
        if (!TextUtils.isEmpty(params.queryText)) {
            addParam("bind_device_id", String.valueOf(params.queryText));
        }
        if (!TextUtils.isEmpty(params.keyword)) {
            addParam("bind_key", String.valueOf(params.keyword));
        }
        if (params.fromUid > 0) {
            addParam("fromuid", String.valueOf(params.fromUid));
        }
        addParam("total_msg_count", String.valueOf(params.pageSize));
        this.direction = direction;
        // The int isForward argument becomes the is_forward param, while the isScanChat boolean is
        // what lands in the isForward field.
        this.isForward = isScanChat;
    }

    public static String getKey() {
        return "query:batch_get_diff_msgs";
    }

    @Override
    protected String buildBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("<contact_set>")
          .append("<contact ")
          .append("chat_type=\"")
          .append(contactSet.type)
          .append("\" chat_id=\"")
          .append(contactSet.chatId)
          .append("\" limit_count=\"")
          .append(contactSet.pageSize);

        sb.append("\" start_s_basemsgid=\"")
          .append(contactSet.minId);

        sb.append("\" start_s_msgid2=\"")
        	.append(contactSet.startTime);

        // 结束位置超过上限时取上限
        if (contactSet.maxId != 0) {
	        if (contactSet.maxId < 4503599626321920000L) {
	        	sb.append("\" stop_s_basemsgid=\"")
	              .append(contactSet.maxId);
	        } else {
	        	sb.append("\" stop_s_basemsgid=\"")
	              .append(4503599626321920000L);
	        }
        }
        // Same rule for endTime: 0 omits stop_s_msgid2, 5000000000 is written as 4294967295, and
        // 1000 stays 1000.
        if (contactSet.endTime != 0) {
	        if (contactSet.endTime < 4294967295L) {
	        	sb.append("\" stop_s_msgid2=\"")
	              .append(contactSet.endTime);
	        } else {
	        	sb.append("\" stop_s_msgid2=\"")
	              .append(4294967295L);
	        }
        }

        // Closes the last open attribute quote, the self-closing contact element and the
        // contact_set root.
        sb.append("\" />")
          .append("</contact_set>");
        return sb.toString();
    }
}
