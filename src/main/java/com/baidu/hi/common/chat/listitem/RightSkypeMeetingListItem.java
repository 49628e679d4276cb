/*
 * Renders an outgoing meeting card built from a rich-media message. bindData first updates the
 * sending display. Then, for RM3 engines only, it walks the message with dispatchTo and a callback
 * that fills the title and icon, rebuilds one card row per RowItem, and records a link URL and a
 * phone text. Those two values live in fields that are reset before each dispatch and read
 * afterwards to build the click listener for the whole card. The card layout doubles as content
 * and bubble view.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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

public class RightSkypeMeetingListItem extends ChatRightItemBase {

    //skype会议显示层
    LinearLayout meetingTipsLayout;

    //会议标题icon
    SimpleDraweeView titleImage;

    //会议标题文本
    TextView titleText;

    /**
     * Kept separately from the inherited context and passed to the click listener.
     */
    final Context mContext;

    /**
     * 会议描述
     */
    String description;

    /**
     * 会议链接
     */
    String url;

    //文本显示的行布局
    LinearLayout rowsLayout;

    public RightSkypeMeetingListItem(final Context context, final int type, ChatListView list) {
        super(context, type, list);
        layoutResId = R.layout.chat_listitem_right_msg_rm3;
        // Fixed regardless of the type argument.
        this.type = 76;
        mContext = context;
    }

    @Override
    public void bindData() {
        // Runs before the engine check, so the send state is refreshed even when the message has
        // no rich content.
        super.setSendDisplay2(chatInformation);
        final MsgEngine engine = chatInformation.getRichMessage();
        if (engine == null) {
            return;
        }
        if (engine.isHiRm3()) {
            RichMediaMsgEngine3 engine3 = ((RichMediaMsgEngine3) engine);
            // Cleared so a recycled item does not keep the previous message's link or text when
            // the new message has none.
            description = null;
            url = null;
            engine3.dispatchTo(new MsgEngine.RichMediaCallback() {

                @Override
                public void onTitleAndImage(TitleItem title, ImageItem image) {
                    LogUtil.d("ChatListitemRightMsgRM3", "addAppInfo: " + title.toString());
                    // Only FuncInfoItem titles are shown, and their class type is copied onto the
                    // chat information; any other title leaves the title text and icon as they
                    // were.
                    if (title instanceof FuncInfoItem) {
                        chatInformation.setMsgClassType(((FuncInfoItem)title).getMsgClassType());
                        // The language must equal "zh" exactly for the Chinese name; any other
                        // value uses the English name.
                        if (PreferenceUtil.getCurrentLanguage().equals("zh")) {
                            titleText.setText(title.getName());
                        } else {
                            titleText.setText(((FuncInfoItem)title).getEnglishName());
                        }
                        if (image != null) {
                            titleImage.setVisibility(View.VISIBLE);
                            // Class type 4 uses the bundled meeting icon; other types load the
                            // image URL, resized to a px_22 square with eapp_default as the
                            // default image.
                            if (((FuncInfoItem)title).getMsgClassType() == 4L) {
                                titleImage.setImageResource(R.drawable.skype_meeting_icon);
                            } else {
                                final int imageSizeX = titleImage.getResources().getDimensionPixelSize(R.dimen.px_22);
                                ResizeOptions resize = new ResizeOptions(imageSizeX, imageSizeX);
                                ImageLoader.getInstance().loadUserImage(image.getUrl(), R.drawable.eapp_default, resize, titleImage);
                            }
                        } else {
                            titleImage.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onRows(List<RowItem> rows) {
                    // Existing rows are removed first so rebinding does not stack rows from
                    // earlier messages.
                    rowsLayout.removeAllViews();
                    for (RowItem row : rows) {
                        View cardItem = LayoutInflater.from(context).inflate(R.layout.chat_skype_meeting_card_item, null);
                        TextView cardLabel = (TextView)cardItem.findViewById(R.id.skype_card_label);
                        StringBuilder stringBuilder = new StringBuilder();
                        List<ItemRecord> recordList = row.getTexts();
                        // Texts are joined by newlines with none after the last, e.g. "A" and "B"
                        // give "A\nB"; an empty list gives an empty value.
                        for (int i = 0; i < recordList.size(); i++) {
                            stringBuilder.append(recordList.get(i).getContent());
                            if (i != recordList.size() - 1) {
                                stringBuilder.append("\n");
                            }
                        }
                        String value = stringBuilder.toString();
                        String label;
                        if (PreferenceUtil.getCurrentLanguage().equals("zh")) {
                            label = row.getLabel().getContent();
                        } else {
                            label = row.getLabel().getEnglish();
                        }
                        // The label is bold and the value follows with no space; an empty value
                        // shows "-", so a label "Room" with no texts gives bold "Room" then "-".
                        // The label is chosen by language in the same way as the title.
                        cardLabel.setText(Html.fromHtml("<b>" + label + "</b>" + (TextUtils.isEmpty(value) ? "-" : value )));
                        rowsLayout.addView(cardItem);
                    }

                }

                @Override
                public void onActionUrl(ActionUrlItem item) {
                    // Only a non-empty action URL replaces the field, so it stays null otherwise.
                    if (item != null && item.getAction() != null && StringUtils2.isNotEmpty(item.getAction().url)) {
                        url = item.getAction().url;
                    }
                }

                @Override
                public void onPhone(ItemRecord phone) {
                    // The phone content is stored in description, again only when non-empty.
                    if (StringUtils2.isNotEmpty(phone.getContent())) {
                        description = phone.getContent();
                    }
                }
            });
            // Built after dispatchTo returns, so it receives the values set during that dispatch;
            // each RM3 bind replaces the previous listener.
            meetingTipsLayout.setOnClickListener(new SkypeMeetingClickListener(mContext, description, url));
        }
    }

    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        meetingTipsLayout = (LinearLayout) view.findViewById(R.id.chat_skype_meeting_card_tips_layout);
        titleImage = (SimpleDraweeView) view.findViewById(R.id.skype_card_title_image);
        titleText = (TextView) view.findViewById(R.id.skype_card_title);
        rowsLayout = (LinearLayout) view.findViewById(R.id.skype_card_rows_layout);
        view.setTag(this);
        return view;
    }


    @Override
    protected View getContentView() {
        return meetingTipsLayout;
    }

    @Override
    protected View getBubbleView() {
        return meetingTipsLayout;
    }

    @Override
    protected View getErrorView() {
        return sendErrorView;
    }

    @Override
    protected View getPlaceholderView() {
        // There is no placeholder view for this card.
        return null;
    }
}
