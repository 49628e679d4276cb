/*
 * Renders an outgoing to-do task card in the chat. bindData reads the OATask attached to the chat
 * information and writes the creator, title, optional summary, deadline and recipient lines. It
 * then applies per-line text sizes and refreshes the avatar and send state. If the message carries
 * no task, nothing on the view changes. Strings come from the application context's resources
 * rather than the item's context, and the content layout serves as both content and bubble view.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.widget.ChatListView;

/**
 * 聊天界面-代办-右边
 * 当前消息item的创建和刷新类
 */
public class RightTodoListItem extends ChatRightItemBase {

    /**
     * Base dip sizes, in order, for the creator, title, summary, end time, recipient and detail
     * lines; getTextScale is added to each, e.g. 14 plus 1 gives 15 for the summary.
     */
    private final static float[] textSizes4 = new float[]{16, 16, 14, 14, 14, 16};
    private TextView creatorText;
    private TextView titleText;
    private TextView summaryText;
    private TextView endTimeText;
    private LinearLayout contentLayout;
    private TextView recipientText;
    private TextView detailText;

    public RightTodoListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutResId = R.layout.chat_listitem_right_todo;
        // chatInformation is read inside the constructor, so the base constructor must already
        // have set it. The type argument is ignored: groups and topics get 4, other chats get 0.
        this.type = chatInformation.isGroupOrTopicMsg() ?
                4 :
                0;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindData() {
        OATask task = chatInformation.getOaTask();
        if (task != null) {
            String endTime;
            // An end time of 0 shows the non_end text instead of a formatted time.
            if (task.endTime == 0) {
                endTime = HiApplication.context.getResources().getString(R.string.non_end);
            } else {
                endTime = TaskLogic.getInstance().formatTime(task.endTime, HiApplication.context);
            }

            // The creator's name comes from OATask.getCreatorName with the creator id, followed by
            // the item_create_todo text.
            creatorText.setText(OATask.getCreatorName(task.creatorId) + HiApplication.context.getResources().getString(R.string.item_create_todo));
            titleText.setText(task.title);

            // A description that is null, empty or the literal text "null" hides the summary line.
            if (task.description == null || task.description.length() == 0 || task.description.equals("null")) {
                summaryText.setVisibility(View.GONE);
            } else {
                summaryText.setVisibility(View.VISIBLE);
                summaryText.setText(HiApplication.context.getResources().getString(R.string.todo_summary) + ":" + ((task.description == null || task.description.length() == 0 || task.description.equals("null")) ? HiApplication.context.getResources().getString(R.string.non_end) : task.description));
            }
            endTimeText.setText(HiApplication.context.getResources().getString(R.string.dead_line) + ":" + endTime);

            // The recipient line names only the current user, then formats total_friends with the
            // participant count as a string, e.g. 5 participants pass "5"; task.participants must
            // be non-null.
            recipientText.setText(HiApplication.context.getResources().getString(R.string.attendents) + ":@" + AccountManager.getInstance().getCurrentUser().getDisplayName() + HiApplication.context.getResources().getString(R.string.total_friends, "" + task.participants.size()));
            creatorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[0] + getTextScale());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[1] + getTextScale());
            summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[2] + getTextScale());
            endTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[3] + getTextScale());
            recipientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[4] + getTextScale());
            // detailText only gets its size here; its text is not set in this class.
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes4[5] + getTextScale());
            super.refreshAvatar();
            super.setSendDisplay2(chatInformation);
        }
    }

    /**
     * 根据type的不同实例化不同布局的view
     */
    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        creatorText = (TextView) view.findViewById(R.id.tvCreator);
        titleText = (TextView) view.findViewById(R.id.chat_item_right_text_title);
        summaryText = (TextView) view.findViewById(R.id.chat_item_right_text_summary);
        endTimeText = (TextView) view.findViewById(R.id.chat_item_right_text_endtime);
        recipientText = (TextView) view.findViewById(R.id.chat_item_right_text_recipitent);
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_content);
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        detailText = (TextView) view.findViewById(R.id.detail);
        view.setTag(this);
        return view;
    }


    @Override
    public View getContentView() {
        return contentLayout;
    }


    @Override
    public View getBubbleView() {
        return contentLayout;
    }


    @Override
    public View getErrorView() {
        return sendErrorView;
    }


    @Override
    public View getPlaceholderView() {
        // There is no placeholder view for this card.
        return null;
    }
}
