/*
 * Renders a received container-style rich-media message as a left-side card with a banner, title,
 * main text, up to three images, up to five sub-rows and up to two buttons. createView inflates
 * the layout and stores each child view in fields and in the arrays subContentLayouts,
 * subContentImages, subContentTexts, imageLayouts and bottomButtons. bindData uses these views, so
 * createView has to run first. bindData hides every part through initView, binds the avatar and
 * group name, and then passes an EngineListener to the message body's dispatchTo. Each callback
 * only switches on the parts its piece of the message needs, so the all-hidden start is what stops
 * a reused item from showing leftovers. contentRoot is both the bubble view and the card's click
 * target.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.RichMediaClickListener;
import com.baidu.hi.message.richmedia.ActionBar;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.message.richmedia.ContainerMessageBody;
import com.baidu.hi.message.richmedia.ContentItem;
import com.baidu.hi.message.richmedia.FuncInfoItem;
import com.baidu.hi.message.richmedia.ImageItem;
import com.baidu.hi.message.richmedia.ItemRecord;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.TitleItem;
import com.baidu.hi.message.richmedia.UnitItem;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

/**
 * 通用消息 - 应用富媒体监听回调
 *
 */
public class LeftAppMsgRm2Item extends ChatAppItemBase {

    RelativeLayout topBarLayout;
    SimpleDraweeView topBarImage;
    LinearLayout compatTipsLayout;
    TextView compatTipsText;
    LinearLayout contentRoot;
    LinearLayout titleLayout;
    TextView titleText;
    LinearLayout contentLayout;
    TextView contentText;
    LinearLayout contentImagesLayout;
    private RelativeLayout imageLayout1;
    private RelativeLayout imageLayout2;
    private RelativeLayout imageLayout3;
    LinearLayout subContentsLayout;
    /**
     * Five sub-content rows, filled in createView in order; index i in this array,
     * subContentImages and subContentTexts belongs to the same row.
     */
    LinearLayout[] subContentLayouts;
    ImageView[] subContentImages;
    TextView[] subContentTexts;
    LinearLayout bottomBar;
    private Button bottomButton1;
    private Button bottomButton2;
    /**
     * Holds bottomButton1 and bottomButton2 so onActionsBar can reach them by action index; an
     * action gets a button only if its index is below this array's length of two.
     */
    Button[] bottomButtons;
    /**
     * The three image slots in display order; onImages loads into each slot's first child, which
     * it casts to SimpleDraweeView.
     */
    RelativeLayout[] imageLayouts;
    /**
     * Separator that onActionsBar shows only when the action bar has at least one action.
     */
    View divider;

    /**
     * 构造Item
     *
     * @param context      上下文
     * @param viewId       viewId
     * @param chatListView 聊天列表
     */
    public LeftAppMsgRm2Item(final Context context, final int viewId, ChatListView chatListView) {
        super(context, viewId, chatListView);
        // createView inflates this layout; type is the value this item reports for its kind of
        // row.
        layoutResId = R.layout.chat_listitem_left_msg_rm2;
        type = 69;
    }

    /**
     * 界面初始化，先隐藏所有视图
     */
    private void initView() {

        // Everything starts GONE so that a view reused from an earlier message shows nothing until
        // a callback switches its part on again.
        divider.setVisibility(View.GONE);
        topBarImage.setVisibility(View.GONE);

        titleLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        contentRoot.setVisibility(View.GONE);

        compatTipsLayout.setVisibility(View.GONE);

        contentLayout.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        // Removes the two-line limit that onTexts or onImages may have set on contentText for an
        // earlier message.
        contentText.setMaxLines(Integer.MAX_VALUE);

        contentImagesLayout.setVisibility(View.GONE);
        imageLayout1.setVisibility(View.GONE);
        imageLayout2.setVisibility(View.GONE);
        imageLayout3.setVisibility(View.GONE);

        subContentsLayout.setVisibility(View.GONE);

        // The bound 5 matches the length of the three sub-content arrays built in createView.
        for (int i = 0; i < 5; i++) {
            subContentLayouts[i].setVisibility(View.GONE);
            subContentImages[i].setVisibility(View.GONE);
            subContentTexts[i].setVisibility(View.GONE);
        }

        bottomBar.setVisibility(View.GONE);
        bottomButton1.setVisibility(View.GONE);
        bottomButton2.setVisibility(View.GONE);

    }

    @Override
    public void bindData() {

        // Must run before dispatch, because the callbacks below only make views visible and never
        // hide parts that a previous bind showed.
        initView();

        //           设置头像
        super.bindAvatar(chatInformation);

        bindGroupName(chatInformation);

        MsgEngine engine = chatInformation.getRichMessage();
        // Only the rm2 engine is handled, and only after that check is it cast to
        // ContainerMessageBody; a null engine or any other kind gets just the avatar and group
        // name.
        if (engine != null && engine.isHiRm2()) {
            final ContainerMessageBody containerMessageBody = (ContainerMessageBody) engine;
            // Some callbacks read what others set, so their effect depends on call order: onTexts
            // and onImages limit the main text to two lines only if onEntryChanged has already
            // made contentText visible.
            final MsgEngine.EngineListener richMediaCallback = new MsgEngine.EngineListener() {

                @Override
                public void onUnit(final UnitItem unitItem) {
                    // A unit item stands in for the whole card: the banner and contentRoot are
                    // hidden, the tips text is shown in the left bubble background, and
                    // LinkMovementMethod lets links inside the tips be tapped.
                    if (unitItem != null) {
                        compatTipsLayout.setBackgroundDrawable(HiApplication.context.getResources().getDrawable(R.drawable.chat_item_left_selector));

                        topBarLayout.setVisibility(View.GONE);
                        contentRoot.setVisibility(View.GONE);
                        compatTipsLayout.setVisibility(View.VISIBLE);
                        compatTipsText.setText(unitItem.getTips());
                        compatTipsText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }

                @Override
                public void onImage(ImageItem itemRecord) {
                    topBarLayout.setVisibility(View.VISIBLE);
                    topBarImage.setVisibility(View.VISIBLE);
                    compatTipsLayout.setVisibility(View.GONE);

                    // The banner URL is loaded downsampled to the px_350 by px_92 dimensions, with
                    // group_app_chat_item_banner_default passed as the default image resource.
                    int width = topBarImage.getResources().getDimensionPixelOffset(R.dimen.px_350);
                    int height = topBarImage.getResources().getDimensionPixelOffset(R.dimen.px_92);
                    ResizeOptions resizer = new ResizeOptions(width, height);
                    ImageLoader.getInstance().loadUserImage(itemRecord.getUrl(), R.drawable.group_app_chat_item_banner_default, resizer, topBarImage);
                }

                @Override
                public void onFuncTitle(final TitleItem titleItem) {
                }

                @Override
                public void onEntry(ItemRecord itemRecord) {
                    LogUtil.d("ChatListitemLeftMsgRM2", "addContainerTitle: " + itemRecord.toString());
                    // A null or empty title leaves the title hidden; a non-empty one also reveals
                    // contentRoot, which initView hid.
                    if (!TextUtils.isEmpty(itemRecord.getContent())) {
                        contentRoot.setVisibility(View.VISIBLE);
                        titleLayout.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(itemRecord.getContent());
                    }
                }

                @Override
                public void onEntryChanged(ItemRecord itemRecord) {
                    LogUtil.d("ChatListitemLeftMsgRM2", "addContainerMainContent: " + itemRecord.toString());
                    // Showing contentText here is what onTexts and onImages later test when
                    // deciding whether to limit it to two lines.
                    if (!TextUtils.isEmpty(itemRecord.getContent())) {
                        contentRoot.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.VISIBLE);
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(itemRecord.getContent());
                    }
                }

                @Override
                public void onTexts(List<ItemRecord> itemRecords) {

                    //                           添加子项
                    if (itemRecords.size() > 0) {

                        // Without main text there can be five rows; with main text that text is
                        // limited to two lines and the rows to three. Example: 4 records and
                        // visible main text show rows 0 to 2, and without main text rows 0 to 3.
                        int max = 5;
                        if (null != contentText && contentText.getVisibility() == View.VISIBLE) {
                            contentText.setMaxLines(2);
                            max = 3;
                        }

                        contentRoot.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.VISIBLE);
                        subContentsLayout.setVisibility(View.VISIBLE);

                        // The length check keeps the index inside the five row slots, and the size
                        // check skips slots with no record, which stay GONE from initView.
                        for (int i = 0; i < max; i++) {
                            if (i < subContentImages.length) {
                                if (i < itemRecords.size()) {
                                    LogUtil.d("ChatListitemLeftMsgRM2", "addSubContents: " + itemRecords.get(i).toString());
                                    subContentLayouts[i].setVisibility(View.VISIBLE);
                                    subContentImages[i].setVisibility(View.VISIBLE);
                                    subContentTexts[i].setVisibility(View.VISIBLE);
                                    subContentTexts[i].setText(itemRecords.get(i).getContent());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onImages(List<ImageItem> itemRecords) {
                    //                           添加图片

                    if (itemRecords.size() > 0) {
                        // Images take the place of the sub-content rows, so the rows container is
                        // hidden even if onTexts showed it earlier.
                        subContentsLayout.setVisibility(View.GONE);
                        if (null != contentText && contentText.getVisibility() == View.VISIBLE) {
                            contentText.setMaxLines(2);
                        }
                        contentRoot.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.VISIBLE);
                        contentImagesLayout.setVisibility(View.VISIBLE);

                        // Only the first three records get a slot and the rest are skipped; each
                        // image is loaded as a px_90 square with chat_item_thumbnail_default as
                        // the default resource.
                        for (int i = 0; i < itemRecords.size(); i++) {
                            if (i < imageLayouts.length) {
                                LogUtil.d("ChatListitemLeftMsgRM2", "addSubImages: " + itemRecords.get(i).toString());
                                RelativeLayout layout = imageLayouts[i];
                                layout.setVisibility(View.VISIBLE);
                                //                                       设置图片
                                int imageSize = layout.getResources().getDimensionPixelSize(R.dimen.px_90);
                                ResizeOptions resizer = new ResizeOptions(imageSize, imageSize);
                                ImageLoader.getInstance().loadUserImage(itemRecords.get(i).getUrl(), R.drawable.chat_item_thumbnail_default, resizer, (SimpleDraweeView) layout.getChildAt(0));
                            }
                        }
                    }
                }

                @Override
                public void onActionUrl(final ActionUrlItem actionUrlItem) {

                    //                    设置 矩形框点击事件
                    if (null != contentRoot) {

                        // Gives contentRoot a RichMediaClickListener built from the message title,
                        // this action, groupApp, eAppEntity and the chat target, replacing any
                        // listener from an earlier bind.
                        if (containerMessageBody.getTitle() != null) {
                            contentRoot.setOnClickListener(new RichMediaClickListener(context,
                                    containerMessageBody.getTitle(), actionUrlItem, groupApp, eAppEntity, chatInformation.getTargetId(), chatInformation));
                        } else {
                            contentRoot.setOnClickListener(new RichMediaClickListener(context,
                                    containerMessageBody.getTitle(), actionUrlItem, groupApp, eAppEntity, chatInformation.getTargetId(), chatInformation));
                        }


                    }
                }

                @Override
                public void onActionsBar(ActionBar actionBar) {
                    int max = actionBar.getActionCount();
                    // An action bar with no actions leaves the divider and bottom bar hidden.
                    if (max == 0) {
                        return;
                    }
                    divider.setVisibility(View.VISIBLE);
                    contentRoot.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    // Only actions 0 and 1 get a button; for example, 3 actions show two buttons
                    // and skip the third. Each button's listener holds its own action.
                    for (int i = 0; i < max; i++) {
                        if (i < bottomButtons.length) {
                            final ActionUrlItem actionUrlItem = actionBar.getActionUrl(i);
                            LogUtil.d("ChatListitemLeftMsgRM2", "addBottomBar: " + actionUrlItem.toString());
                            bottomButtons[i].setText(actionUrlItem.getContent());
                            bottomButtons[i].setVisibility(View.VISIBLE);
                            bottomButtons[i].setOnClickListener(new RichMediaClickListener(context,
                                    containerMessageBody.getTitle(), actionUrlItem, groupApp, eAppEntity, chatInformation.getTargetId(), chatInformation));
                        }
                    }
                }

                @Override
                public void onFuncInfo(TitleItem info) {
                    LogUtil.d("ChatListitemLeftMsgRM2", "addAppInfo: " + info.toString());
                    // A ContentItem supplies the sender avatar through loadAvatar; a FuncInfoItem
                    // instead records its app id on chatInformation; any other TitleItem is only
                    // logged.
                    if (info instanceof ContentItem) {
                        loadAvatar(chatInformation, (ContentItem) info, null);
                    } else if (info instanceof FuncInfoItem) {
                        chatInformation.setAppId(((FuncInfoItem) info).getAppId());
                    }
                }

                @Override
                public void clearListener() {
                    // Removes the contentRoot click listener that onActionUrl sets.
                    if (null != contentRoot) {
                        contentRoot.setOnClickListener(null);
                    }
                }
            };
            // Hands the listener to the message body, which drives the callbacks above.
            containerMessageBody.dispatchTo(richMediaCallback);

        }
    }

    @Override
    public View createView(View view) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every view field and array below points into this one inflated view, so one item
        // instance serves one row view.
        View convertView = inflater.inflate(layoutResId, null);

        avatarView = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_text_head);
        displayName = (TextView) convertView.findViewById(R.id.chat_item_left_text_nickname);
        divider = convertView.findViewById(R.id.divider);
        topBarLayout = (RelativeLayout) convertView.findViewById(R.id.chat_item_left_app_msg_topbar);
        topBarImage = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_app_msg_topbar_img);
        compatTipsLayout = (LinearLayout) convertView.findViewById(R.id.compitable_tips_layout);
        compatTipsText = (TextView) convertView.findViewById(R.id.compitable_tips);
        titleLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_title_ll);
        titleText = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_title);
        contentRoot = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_content_root);
        contentLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_content_ll);
        contentText = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_content);
        contentImagesLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_content_img_ll);
        imageLayout1 = (RelativeLayout) convertView.findViewById(R.id.chat_item_left_app_msg_img1);
        imageLayout2 = (RelativeLayout) convertView.findViewById(R.id.chat_item_left_app_msg_img2);
        imageLayout3 = (RelativeLayout) convertView.findViewById(R.id.chat_item_left_app_msg_img3);
        // Built after the three slot lookups so that the array holds the resolved views in display
        // order.
        imageLayouts = new RelativeLayout[] {imageLayout1, imageLayout2, imageLayout3};


        subContentsLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontents);

        subContentImages = new ImageView[5];
        subContentImages[0] = (ImageView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_img1);
        subContentImages[1] = (ImageView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_img2);
        subContentImages[2] = (ImageView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_img3);
        subContentImages[3] = (ImageView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_img4);
        subContentImages[4] = (ImageView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_img5);

        subContentTexts = new TextView[5];
        subContentTexts[0] = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_text1);
        subContentTexts[1] = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_text2);
        subContentTexts[2] = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_text3);
        subContentTexts[3] = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_text4);
        subContentTexts[4] = (TextView) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent_text5);

        subContentLayouts = new LinearLayout[5];
        subContentLayouts[0] = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent1);
        subContentLayouts[1] = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent2);
        subContentLayouts[2] = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent3);
        subContentLayouts[3] = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent4);
        subContentLayouts[4] = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_subcontent5);

        bottomBar = (LinearLayout) convertView.findViewById(R.id.chat_item_left_app_msg_bottomBar);
        bottomButton1 = (Button) convertView.findViewById(R.id.chat_item_left_app_msg_button1);
        bottomButton2 = (Button) convertView.findViewById(R.id.chat_item_left_app_msg_button2);
        // Exactly two entries, so onActionsBar shows buttons for two actions at most.
        bottomButtons = new Button[2];
        bottomButtons[0] = bottomButton1;
        bottomButtons[1] = bottomButton2;

        // Stores this item as the view's tag, linking the row view back to the item that binds it.
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public View getContentView() {
        // No separate content view is given; the card, including title, text, images and buttons,
        // sits in contentRoot, which getBubbleView returns.
        return null;
    }

    @Override
    public View getBubbleView() {
        return contentRoot;
    }

    @Override
    public View getErrorView() {
        return null;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }
}
