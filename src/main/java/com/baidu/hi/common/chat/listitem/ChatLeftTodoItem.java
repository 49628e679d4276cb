/*
 * Shows an incoming to-do task card with creator, title, optional summary, deadline and
 * participants, next to the sender's avatar and name. bindData reads the OATask from
 * chatInformation; when it is null, only the avatar is bound. All strings come from resources
 * through HiApplication.context. The participant line depends on whether the signed-in user's imid
 * appears among the task's participants. getContentView and getBubbleView both return the card
 * layout, and no placeholder view is provided.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftTodoItem extends ChatAppItemBase {
    /**
     * Base sizes in dp, indexed in this fixed order by bindData. The user's text scale is added to
     * each.
     */
    private static final float[] baseTextSizes = {
            16f, // creatorView, baseTextSizes[0]
            16f, // titleView, baseTextSizes[1]
            14f, // summaryView, baseTextSizes[2]
            14f, // endTimeView, baseTextSizes[3]
            14f, // recipientView, baseTextSizes[4]
            16f, // detailView, baseTextSizes[5]
    };

    private LinearLayout contentLayout;
    private TextView creatorView;
    private TextView titleView;
    private TextView summaryView;
    private TextView endTimeView;
    private TextView recipientView;

    private TextView detailView;

    @Override
    @SuppressLint("SetTextI18n")
    public void bindData() {
        super.bindAvatar(chatInformation);
        OATask task = chatInformation.getOaTask();
        if (task != null) {
            String endTime;

            // An endTime of 0 means no deadline and shows the non_end string; any other value is
            // formatted by TaskLogic.
            if (task.endTime == 0) {
                endTime = HiApplication.context.getResources().getString(R.string.non_end);
            } else {
                String tmpEndTime = TaskLogic.getInstance().formatTime(task.endTime, HiApplication.context);
                endTime = tmpEndTime;
            }

            bindDisplayName(chatInformation);
            creatorView.setText(OATask.getCreatorName(task.creatorId) + HiApplication.context.getResources().
                    getString(R.string.item_create_todo));

            titleView.setText(task.title);
            // A description that is null, empty or the literal text "null" is treated as absent,
            // and the summary row is hidden.
            if (task.description != null && task.description.length() != 0 && !task.description.equals("null")) {
                summaryView.setText(HiApplication.context.getResources().
                        getString(R.string.todo_summary) + ":"
                        + (task.description != null && task.description.length() != 0
                        && !task.description.equals("null") ? task.description : HiApplication.context.getResources()
                        .getString(R.string.non_end)));
            } else {
                summaryView.setVisibility(View.GONE);
            }

            endTimeView.setText(HiApplication.context.getResources().getString(R.string.dead_line) + ":" + endTime);

            //表示参与者中是否包含本人
            boolean isIncluded = false;
            // Compares each participant's friend id with the current user's imid. A match sets the
            // flag, but the loop still scans the rest of the list.
            for (ContactsSelectSort sort : task.participants) {
                if (sort.getFriendId() == AccountManager.getInstance().getCurrentUser().imid) {
                    isIncluded = true;
                }
            }
            if (isIncluded) {
                // For example, if the user is in a task with 3 participants, this shows the
                // attendents label, ":@", the user's own display name, then total_friends
                // formatted with "3".
                recipientView.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":@" +
                        AccountManager.getInstance().getCurrentUser().getDisplayName()
                        + HiApplication.context.getResources().getString(R.string.total_friends, "" + task.participants.size()));
            } else {
                recipientView.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":" +
                        HiApplication.context.getResources().getString(R.string.not_include));
            }

            // Unit 1 is dp: with a text scale of 2, creator, title and detail become 18dp and the
            // other rows 16dp.
            creatorView.setTextSize(1, baseTextSizes[0] + getTextScale());
            titleView.setTextSize(1, baseTextSizes[1] + getTextScale());
            summaryView.setTextSize(1, baseTextSizes[2] + getTextScale());
            endTimeView.setTextSize(1, baseTextSizes[3] + getTextScale());
            recipientView.setTextSize(1, baseTextSizes[4] + getTextScale());
            detailView.setTextSize(1, baseTextSizes[5] + getTextScale());
        }
    }

    @Override
    public View createView(View convertView) {
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_head);
        creatorView = (TextView) v.findViewById(R.id.tvCreator);
        titleView = (TextView) v.findViewById(R.id.chat_item_left_text_title);
        summaryView = (TextView) v.findViewById(R.id.chat_item_left_text_summary);
        endTimeView = (TextView) v.findViewById(R.id.chat_item_left_text_endtime);
        recipientView = (TextView) v.findViewById(R.id.chat_item_left_text_recipitent);
        displayName = (TextView) v.findViewById(R.id.chat_item_left_text_nickname);
        contentLayout = (LinearLayout) v.findViewById(R.id.chat_content);
        detailView = (TextView) v.findViewById(R.id.detail);

        v.setTag(this);
        return v;
    }

    /**
     * 消息体view
     *
     * @return view
     */
    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public View getBubbleView() {
        return contentLayout;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }

    public ChatLeftTodoItem(Context mContext, int msgType, ChatListView listView) {
        // layoutResId is set after super, so it is in place before createView inflates it. Type is
        // 4 for group or topic messages and 0 otherwise.
        super(mContext, msgType, listView);
        this.layoutResId = R.layout.chat_listitem_left_todo;
        this.type = chatInformation.isGroupOrTopicMsg() ? 4 : 0;
    }
}
