/*
 * Renders a meeting card from rm3 rich-media messages. bindData binds the avatar and group name,
 * clears url and meetingLink, then passes a RichMediaCallback to the engine's dispatchTo. The
 * title callback sets the header text and icon, and the rows callback rebuilds one labelled line
 * per row. The action and phone callbacks fill url and meetingLink. Once dispatchTo returns, the
 * card's click listener is built from whatever those two fields hold at that moment.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.click.SkypeMeetingClickListener;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.message.richmedia.FuncInfoItem;
import com.baidu.hi.message.richmedia.ImageItem;
import com.baidu.hi.message.richmedia.ItemRecord;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;
import com.baidu.hi.message.richmedia.RowItem;
import com.baidu.hi.message.richmedia.TitleItem;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

/**
 * 通用消息 - 应用富媒体
 *
 */
public class SkypeMeetingCardItem extends ChatAppItemBase {

    LinearLayout cardTipsLayout;
    SimpleDraweeView cardTitleImage;
    TextView cardTitleText;
    LinearLayout cardRowsLayout;
    /**
     * Kept so the click listener created after dispatch gets the context passed to the
     * constructor.
     */
    final Context mContext;
    /**
     * Web link taken from the action URL item; it stays null when the message has no usable one.
     */
    String url;
    /**
     * Content of the phone record, handed to the click listener together with url.
     */
    String meetingLink;

    /**
     * 构造Item
     *
     * @param context      上下文
     * @param viewId       viewId
     * @param chatListView 聊天列表
     */
    public SkypeMeetingCardItem(final Context context, final int viewId, ChatListView chatListView) {
        super(context, viewId, chatListView);
        layoutResId = R.layout.chat_listitem_left_msg_rm3;
        type = 75;
        mContext = context;
    }

    @Override
    public void bindData() {

        //           设置头像
        super.bindAvatar(chatInformation);

        bindGroupName(chatInformation);

        MsgEngine engine = chatInformation.getRichMessage();
        // Only the rm3 engine is handled, and only after that check is it cast to
        // RichMediaMsgEngine3; otherwise no click listener is set on this bind.
        if (engine != null && engine.isHiRm3()) {


            // Reset before every dispatch so a reused item cannot keep the previous message's
            // links when the new message lacks them.
            url = null;
            meetingLink = null;
            ((RichMediaMsgEngine3) engine).dispatchTo(new MsgEngine.RichMediaCallback() {
                @Override
                public void onTitleAndImage(TitleItem info, ImageItem imageItem) {
                    LogUtil.d("ChatListitemLeftMsgRM3", "addAppInfo: " + info.toString());
                    if (info instanceof FuncInfoItem) {
                        chatInformation.setAppId(((FuncInfoItem) info).getAppId());
                        // The language is checked on every bind: "zh" shows the name and any other
                        // language shows the English name.
                        if (PreferenceUtil.getCurrentLanguage().equals("zh")) {
                            cardTitleText.setText(info.getName());
                        } else {
                            cardTitleText.setText(((FuncInfoItem) info).getEnglishName());
                        }
                        if (null != imageItem) {
                            cardTitleImage.setVisibility(View.VISIBLE);
                            // App id 4 uses a bundled icon; other apps load the image URL as a
                            // px_22 square with eapp_default as the default resource. Without an
                            // image item the icon is hidden.
                            if (((FuncInfoItem) info).getAppId() == 4L) {
                                cardTitleImage.setImageResource(R.drawable.skype_meeting_icon);
                            } else {
                                int width = cardTitleImage.getResources().getDimensionPixelSize(R.dimen.px_22);
                                ResizeOptions resizer = new ResizeOptions(width, width);
                                ImageLoader.getInstance().loadUserImage(imageItem.getUrl(), R.drawable.eapp_default, resizer, cardTitleImage);
                            }
                        } else {
                            cardTitleImage.setVisibility(View.GONE);
                        }

                    }
                }

                @Override
                public void onRows(List<RowItem> rowItems) {
                    // The rows are rebuilt on every bind because the layout may still hold rows
                    // from an earlier message.
                    cardRowsLayout.removeAllViews();
                    for (RowItem rowItem : rowItems) {
                        View rowItemView = LayoutInflater.from(context).inflate(R.layout.chat_skype_meeting_card_item, null);
                        TextView view = (TextView) rowItemView.findViewById(R.id.skype_card_label);

                        StringBuilder value = new StringBuilder();
                        List<ItemRecord> valueRecord = rowItem.getTexts();
                        // Values are joined with "<br>" and nothing follows the last one, for
                        // example ["a", "b"] gives "a<br>b".
                        for (int i = 0; i < valueRecord.size(); i++) {
                            value.append(valueRecord.get(i).getContent());
                            if (i != valueRecord.size() - 1) {
                                value.append("<br>");
                            }
                        }
                        String valueHtml = value.toString();
                        String labelHtml = "";
                        if (PreferenceUtil.getCurrentLanguage().equals("zh")) {
                            // The label comes from the same language check as the title: Chinese
                            // content for "zh", the English text otherwise.
                            labelHtml = rowItem.getLabel().getContent();
                        } else {
                            labelHtml = rowItem.getLabel().getEnglish();
                        }

                        // Bold label followed by the joined values, or "-" when there are none;
                        // the string goes through Html.fromHtml, so markup inside labels or values
                        // is applied.
                        view.setText(Html.fromHtml("<b>" + labelHtml + "</b>" + (TextUtils.isEmpty(valueHtml) ? "-" : valueHtml)));

                        cardRowsLayout.addView(rowItemView);
                    }
                }

                @Override
                public void onActionUrl(ActionUrlItem actionUrlItem) {
                    // url is set only by a valid link. Otherwise it stays null, as cleared
                    // before dispatch.
                    if (null != actionUrlItem) {
                        if (actionUrlItem.getLinkInfo() != null) {
                            if (StringUtils2.isNotNull(actionUrlItem.getLinkInfo().url)) {
                                url = actionUrlItem.getLinkInfo().url;
                            }
                        }
                    }
                }

                @Override
                public void onPhone(ItemRecord itemRecord) {
                    // Only a non-null content replaces meetingLink, so it stays null if no phone
                    // record carries one.
                    if (StringUtils2.isNotNull(itemRecord.getContent())) {
                        meetingLink = itemRecord.getContent();
                    }
                }
            });
            // Created after dispatchTo returns, so it takes the url and meetingLink set at that
            // point; either may be null.
            cardTipsLayout.setOnClickListener(new SkypeMeetingClickListener(mContext, meetingLink, url));
        }
    }

    @Override
    public View createView(View view) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(layoutResId, null);

        avatarView = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) convertView.findViewById(R.id.chat_item_left_text_nickname);
        cardTipsLayout = (LinearLayout) convertView.findViewById(R.id.chat_skype_meeting_card_tips_layout);
        cardTitleImage = (SimpleDraweeView) convertView.findViewById(R.id.skype_card_title_image);
        cardTitleText = (TextView) convertView.findViewById(R.id.skype_card_title);
        cardRowsLayout = (LinearLayout) convertView.findViewById(R.id.skype_card_rows_layout);


        convertView.setTag(this);
        return convertView;
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected View getBubbleView() {
        // cardTipsLayout serves as the bubble and also receives the card click; no separate
        // content view is returned.
        return cardTipsLayout;
    }

    @Override
    protected View getPlaceholderView() {
        return null;
    }
}
