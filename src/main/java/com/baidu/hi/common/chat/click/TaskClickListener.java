/*
 * Opens the task detail screen for a chat message that carries an OATask, and ignores the tap when
 * the message has no task. The item must be non-null, because chatInformation is read without a
 * check.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskDetailActivity;

class TaskClickListener extends ChatItemClickListener {
    TaskClickListener(Context context, BaseChatListItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public void onClick(View view) {
        OATask task = chatInformation.getOaTask();
        if (task != null) {
            Intent i = TaskDetailActivity.buildIntent(context, task);
            context.startActivity(i);
        }
    }
}
