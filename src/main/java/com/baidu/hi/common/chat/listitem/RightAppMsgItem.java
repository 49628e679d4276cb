/*
 * Renders a structured app message sent by the current user as a right-side chat row. createView
 * inflates the layout and caches its parts. bindData first hides the optional sections through
 * initView and clears the flex container. It then hands a callback to the message's
 * LinearMsgEngine, which calls back once per element, so each element either adds a view to the
 * flex container or reveals the label or button sections. createView must run before bindData,
 * because bindData uses the cached views with no null checks.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.ActionUrlClickListener;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.message.richmedia.ActionBar;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.message.richmedia.ContentItem;
import com.baidu.hi.message.richmedia.ImageItem;
import com.baidu.hi.message.richmedia.ItemRecord;
import com.baidu.hi.message.richmedia.LinearMsgEngine;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.TextItem;
import com.baidu.hi.message.richmedia.TitleItem;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.flexbox.FlexboxLayout;

/**
 * 分行信息右侧
 *
 */
public class RightAppMsgItem extends ChatRightItemBase {

    RelativeLayout operationContainer;
    LinearLayout contentContainer;
    LinearLayout labelContainer;
    FlexboxLayout flexContainer;

    /**
     * Holds the left, middle and right buttons in that order, as built by createView; onActionsBar
     * fills them starting from the right end.
     */
    TextView[] operationViews;
    TextView nameView;
    SimpleDraweeView iconView;

    View divider;

    /**
     * Sets the layout that createView inflates and the row type for this item.
     */
    public RightAppMsgItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        this.layoutResId = R.layout.chat_listitem_right_msg_linear;
        this.type = 59;
    }

    /**
     * Resets the row, then rebuilds its content from the rich message; only the sections for which
     * the engine fires a callback become visible again.
     */
    @Override
    public void bindData() {
        // 初始化各个组件
        initView();

        // 获取这条消息的msgEngine，并且解析
        MsgEngine msgEngine = chatInformation.getRichMessage();
        // When the payload is missing or not linear, returns with the optional sections still
        // hidden by initView.
        if (null == msgEngine || !msgEngine.isLinear()) {

            return;
        }

        final LinearMsgEngine linearMsgEngine = (LinearMsgEngine) msgEngine;

        // Drops views from an earlier bind, so elements are not appended twice when the same item
        // is bound again.
        if (flexContainer.getChildCount() > 0) {
            flexContainer.removeAllViews();
        }
        // Captured as a final local so the anonymous callbacks below can use it.
        final Context context = this.context;
        // The engine calls one method per element it holds. Views are added in dispatch order,
        // except the title, which is inserted at the front.
        linearMsgEngine.dispatchTo(new MsgEngine.ActionBarListener() {

            @Override
            public void onImage(ImageItem imageItem) {
                // Adds a clickable image cell with a 2 dp top gap, stacked in the same column as
                // the other elements.
                ImageView imageView = new ImageView(context);
                FlexboxLayout.LayoutParams flp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT,
                        FlexboxLayout.LayoutParams.WRAP_CONTENT);
                flp.setMargins(0, ToastUtil.dip2px(2.0f), 0, 0);
                imageView.setLayoutParams(flp);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // TODO: 图片点击事件
                    }
                });

                // column direction, wrapping, stretched items
                flexContainer.setFlexDirection(2);
                flexContainer.setFlexWrap(1);
                flexContainer.setAlignItems(4);

                flexContainer.addView(imageView);
            }

            @Override
            public void onText(ItemRecord textItem) {
                // For a TextItem, the text is set with LinkMovementMethod so its links respond to
                // taps. Any other record is run, with the emoji manager, through the message's
                // text formatter and given a fixed style.
                TextView textView = new TextView(context);
                textView.setTextAppearance(context, R.style.chat_font);
                FlexboxLayout.LayoutParams flp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT,
                        FlexboxLayout.LayoutParams.WRAP_CONTENT);
                flp.setMargins(0, ToastUtil.dip2px(2.0f), 0, 0);
                textView.setLayoutParams(flp);
                textView.setLinksClickable(false);

                // 当textItem是TextItem类型时，表示为link类型。直接获取text即可
                if (textItem instanceof TextItem) {
                    textView.setText(((TextItem) textItem).getText());
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setTextAppearance(textView.getContext(), R.style.chat_font);
                } else {
                    // 当textItem不是TextItem类型时，调用Emoji的方法，直接用表情和原始文案生成字串
                    EmojiManager mEmojiManager = EmojiManager.getInstance();
                    textView.setText(chatInformation.formatWithTextFormatter(mEmojiManager, textItem.getContent()));
                    // 这里统一调用一种风格的文字
                    textView.setTextAppearance(context, R.style.f_5_c_2);
                }
                // column direction, wrapping, stretched items
                flexContainer.setFlexDirection(2);
                flexContainer.setFlexWrap(1);
                flexContainer.setAlignItems(4);

                flexContainer.addView(textView);

                LogUtil.i("ChatListitemRightMsgLin", "addContent:: 消息Id->" + chatInformation.getMsgKeyOne() + " 消息内容" + textItem.getContent());
            }

            // Builds a header line cut with an ellipsis after one line. It spans the full width,
            // has 9 dp padding on every side and a 7 dp gap below, and sits over the title
            // background.
            @Override
            public void onTitle(ItemRecord title) {
                LogUtil.d("ChatListitemRightMsgLin", "标题部分: " + title.getContent());
                TextView textView = new TextView(context);
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT,
                        FlexboxLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, ToastUtil.dip2px(2.0f), 0, ToastUtil.dip2px(7.0f));
                textView.setLayoutParams(lp);
                textView.setPadding(ToastUtil.dip2px(9.0f), ToastUtil.dip2px(9.0f), ToastUtil.dip2px(9.0f), ToastUtil.dip2px(9.0f));
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setClickable(false);
                Drawable linearTitleBg = HiApplication.context.getResources().getDrawable(R.drawable.linear_item_title_bg);
                textView.setBackgroundDrawable(linearTitleBg);

                if (title instanceof TextItem) {
                    textView.setText(((TextItem) title).getText());
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setTextAppearance(textView.getContext(), R.style.chat_font);
                } else {
                    textView.setText(title.getContent());
                    // 这里统一调用一种风格的文字
                    textView.setTextAppearance(context, R.style.f_3_c_3);
                }
                // column direction, wrapping, stretched items
                flexContainer.setFlexDirection(2);
                flexContainer.setFlexWrap(1);
                flexContainer.setAlignItems(4);

                // Index 0 keeps the title first even when the engine dispatches it after body
                // elements.
                flexContainer.addView(textView, 0);
            }

            // Adds tappable text for an action. The click goes to ActionUrlClickListener together
            // with the action bar id and the message, and linkifyText then formats the text
            // further.
            @Override
            public void onActionUrl(ActionUrlItem actionUrl) {
                TextView textView = new TextView(context);
                textView.setTextAppearance(context, R.style.f_5_c_2);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, ToastUtil.dip2px(2.0f), 0, 0);
                textView.setLayoutParams(lp);
                textView.setClickable(false);

                textView.setText(actionUrl.getContent());
                textView.setOnClickListener(new ActionUrlClickListener(context, linearMsgEngine.getActionsBar().getId(), actionUrl, groupApp,
                        eAppEntity, chatInformation.getMsgType(), chatInformation));
                linkifyText(textView, actionUrl, chatInformation);

                // column direction, wrapping, stretched items
                flexContainer.setFlexDirection(2);
                flexContainer.setFlexWrap(1);
                flexContainer.setAlignItems(4);

                flexContainer.addView(textView);
            }

            // Fills buttons from the right. With three views and two actions the offset is 1, so
            // middle and right get actions 0 and 1 while left stays hidden from initView. With
            // more than three actions the offset is 0, and only actions 0 to 2 are shown.
            @Override
            public void onActionsBar(ActionBar actionBar) {
                // 如果按钮数量为0又调用了这个方法，则直接返回
                int actionCount = actionBar.getActionCount();
                // With no actions, the divider and button bar stay hidden.
                if (0 == actionCount) {
                    return;
                }
                divider.setVisibility(View.VISIBLE);
                operationContainer.setVisibility(View.VISIBLE);
                int offset = Math.max(0, operationViews.length - actionCount);
                for (int i = offset; i < 3; ++i) {
                    final ActionUrlItem actionUrl = actionBar.getActionUrl(i - offset);
                    operationViews[i].setText(actionUrl.getContent());
                    operationViews[i].setVisibility(View.VISIBLE);
                    operationViews[i].setOnClickListener(
                            new ActionUrlClickListener(context, linearMsgEngine.getActionsBar().getId(), actionUrl
                                    , groupApp, eAppEntity, chatInformation.getMsgType(), chatInformation));
                }
            }

            // Shows the label row with name and icon; the icon image is loaded only when the item
            // is a ContentItem.
            @Override
            public void onFuncInfo(TitleItem funcInfoItem) {
                labelContainer.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                if (contentContainer != null) {
                    // Deferred with post because getWidth returns 0 until the content container
                    // has been laid out; once it has, the label is sized to match that width.
                    contentContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) labelContainer.getLayoutParams();
                            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            layoutParams.width = contentContainer.getWidth();
                            labelContainer.setLayoutParams(layoutParams);
                        }
                    });
                }
                nameView.setText(funcInfoItem.getName());
                iconView.setVisibility(View.VISIBLE);
                if (funcInfoItem instanceof ContentItem) {
                    loadAvatar(chatInformation, (ContentItem) funcInfoItem, iconView);
                }
            }

            @Override
            public void clearListener() {

            }
        });

    }

    /**
     * Inflates a fresh row each time, ignoring convertView, and caches every child that bindData
     * and initView touch.
     */
    @Override
    public View createView(View convertView) {

        View multiView = LayoutInflater.from(context).inflate(layoutResId, null);
        operationContainer = (RelativeLayout) multiView.findViewById(R.id.app_msg_operation_container);
        labelContainer = (LinearLayout) multiView.findViewById(R.id.app_msg_label_container);
        contentContainer = (LinearLayout) multiView.findViewById(R.id.chat_item_right_app_msg_content);
        flexContainer = (FlexboxLayout) multiView.findViewById(R.id.flexboxLayout_container);

        TextView leftBtn = (TextView) multiView.findViewById(R.id.left_operation);
        TextView middleBtn = (TextView) multiView.findViewById(R.id.middle_operation);
        TextView rightBtn = (TextView) multiView.findViewById(R.id.right_operation);

        operationViews = new TextView[] { leftBtn, middleBtn, rightBtn };

        nameView = (TextView) multiView.findViewById(R.id.app_name);
        iconView = (SimpleDraweeView) multiView.findViewById(R.id.app_icon);

        divider = multiView.findViewById(R.id.divider);

        // Lets code holding the row get back to this item through getTag.
        multiView.setTag(this);
        return multiView;
    }

    @Override
    public View getContentView() {
        return null;
    }

    /**
     * Besides returning the content container, this call marks the item as touched.
     */
    @Override
    public View getBubbleView() {
        setTouched(true);
        return contentContainer;
    }

    @Override
    public View getErrorView() {
        return null;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }

    /**
     * 初始化各个组件
     */
    private void initView() {
        // Every optional section starts hidden; the callbacks in bindData reveal only what the
        // message contains.
        operationContainer.setVisibility(View.GONE);
        labelContainer.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);

        divider.setVisibility(View.GONE);
        // Three matches the fixed-size button array built in createView.
        for (int i = 0; i < 3; ++i) {
            operationViews[i].setVisibility(View.GONE);
        }
    }
}
