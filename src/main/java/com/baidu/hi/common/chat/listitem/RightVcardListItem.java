/*
 * Renders a shared business card message on the sender's side of the chat list. createView must
 * run first: it inflates the layout and caches the title, name, type, avatar and corporate-logo
 * views that bindData later writes into. bindData reads the message's ShareContent and fills those
 * views by content type: public account, friend, group or topic, or phone contact. When the share
 * is missing or its param is not numeric (phone contacts excepted), it shows a generic placeholder
 * instead. When local contact or group data is not cached, it passes the views to ShareLogic, or
 * requests the group from GroupLogic and tags the views with the group id.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * <p/>
 * 聊天列表中右面的名片消息视图类
 */
public class RightVcardListItem extends ChatRightItemBase implements ShareLogic.ShareAppCallback {

    //名片标题
    private TextView titleText;
    //账号或部门
    private TextView nameText;
    //分享的类型
    private TextView typeText;
    //分享布局的视图
    private LinearLayout shareLayout;
    //头像
    private SimpleDraweeView headerImage;
    //企业标识
    private ImageView corpLogo;

    /**
     * Base dip sizes for the type, title and name texts, in that order; bindData adds
     * getTextScale() to each.
     */
    private static final float[] textSizes5 = {14.0f, 16.0f, 14.0f};


    /**
     * Fixes the layout and item view type 28 for every instance.
     */
    public RightVcardListItem(Context context, int chatType, ChatListView chatListView) {
        super(context, chatType, chatListView);
        layoutResId = R.layout.chat_listitem_right_vcard_new;
        type = 28;
    }

    @SuppressLint({"ResourceAsColor", "SetTextI18n"})
    @Override
    public void bindData() {
        final ShareContent shareInfo = (ShareContent) chatInformation.getShareMessage();
        if (null != shareInfo && !TextUtils.isEmpty(shareInfo.param)) {
            ContentType sharetype = shareInfo.getContentType();
            // Stays 0 only when parsing fails for a PHONE_CONTACT share, the one type allowed to
            // continue past a non-numeric param.
            long id = 0;
            try {
                id = Long.parseLong(shareInfo.param);
            } catch (Exception e) {
                // Any other type with a non-numeric param gets the placeholder and returns early,
                // skipping the text-size, avatar and send-status updates at the end.
                if (shareInfo.getContentType() != ContentType.PHONE_CONTACT) {
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.context.getString(R.string.vcard_op));
                    titleText.setText(HiApplication.context.getString(R.string.vcard_op));
                    nameText.setVisibility(View.GONE);
                    LogUtil.e("ChatListitemRightVcard", "ChatListitemRightVcard::setViewParamAccordingtoChatData::shareInfo.param is illegal");
                    return;
                } else {
                    LogUtil.d("ChatListitemRightVcard", "ChatListitemRightVcard::shareInfo.param is illegal and contentType is phoneContact");
                }
            }
            // A null or whitespace-only title falls back to the generic card label; the cases
            // below may still overwrite titleText with local data.
            if (null == shareInfo.getTitle() || shareInfo.getTitle().trim().length() == 0) {
                titleText.setText(HiApplication.context.getString(R.string.vcard));
            } else {
                titleText.setText(shareInfo.getTitle());
            }
            switch (sharetype) {
                case VCARDPUBLIC:
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(shareInfo.getAccount());
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.context.getString(R.string.vcard_public));
                    // Embedded icon data takes priority; the URL is loaded only when no icon data
                    // is present.
                    if (shareInfo.getIconData() != null && shareInfo.getIconData().length > 0) {
                        byte[] bytes = shareInfo.getIconBytes();
                        if (bytes != null && bytes.length > 0) {
                            headerImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                    } else {
                        ImageLoader.getInstance().loadUserImage(shareInfo.getIconUrl(), 0, null, headerImage);
                    }
                    break;
                //名片
                case VCARDFRIEND:
                    corpLogo.setVisibility(View.GONE);
                    // Records that the card had no title; it is passed to displayVCardFriend when
                    // no local contact exists.
                    boolean setValue = false;
                    nameText.setText(context.getResources().getString(R.string.vcard_account_prefix)
                            + shareInfo.getAccount());
                    // An empty title hides the account line; otherwise it shows the account prefix
                    // plus the account.
                    if(TextUtils.isEmpty(shareInfo.getTitle())){
                        setValue = true;
                        nameText.setVisibility(View.GONE);
                    } else {
                        nameText.setVisibility(View.VISIBLE);
                        nameText.setText(context.getResources().getString(R.string.vcard_account_prefix)
                                + shareInfo.getAccount());
                    }
                    // Looks up the friend by the parsed id; a cached contact supplies the display
                    // name instead of the shared title.
                    Contact2 contact = ContactManager3.getInstance().getContact(id);
                    //本地获取昵称
                    if (contact != null) {
                        titleText.setText(contact.getDisplayName());
                        // For corporate users, the contact's first department is shown with the
                        // logo; if no departments are cached, ShareLogic fills the name and logo
                        // for this id.
                        if (AccountManager.getInstance().getCurrentUser().isCorpAccount()) {
                            List<DepartmentEntity> entities = contact.getDepartments();
                            if(entities == null || entities.size() <= 0) {
                                ShareLogic.getInstance().displayVCardDept(id, nameText, corpLogo);
                            } else {
                                nameText.setVisibility(View.VISIBLE);
                                corpLogo.setVisibility(View.VISIBLE);
                                nameText.setText(context.getResources()
                                        .getString(R.string.vcard_group_dept_prefix) + entities.get(0).getDepartmentName());
                            }
                        }
                    } else {
                        // No local contact, so ShareLogic fills title, name and logo itself.
                        ShareLogic.getInstance().displayVCardFriend(id, titleText, nameText, corpLogo, setValue);
                    }
                    typeText.setText(HiApplication.context.getString(R.string.vcard_friend));
                    // Avatar file name is the head name plus ".jpg", or empty when there is none;
                    // for example "abc" gives "abc.jpg".
                    String headerName = !TextUtils.isEmpty(shareInfo.getHeadName()) ? shareInfo.getHeadName() + ".jpg" : "";
                    LogUtil.i("VCardShare", headerName);
                    // Parsing param again cannot fail here, because only PHONE_CONTACT survives a
                    // failed parse.
                    ImageLoader.getInstance().loadFriendAvatar(headerName, Long.parseLong(shareInfo.param), headerImage);
                    break;
                case VCARDGROUP:
                case VCARDTOPIC:
                    corpLogo.setVisibility(View.GONE);
                    Group group = GroupLogic.getInstance().getGroupCache(id);
                    // A cached group counts as loaded only when its timestamp is positive;
                    // otherwise its info is requested below.
                    if (group != null && group.timestamp > 0) {
                        if (AccountManager.getInstance().getCurrentUser().isCorpAccount()) {
                            // The corporate logo is shown only for a corporate user viewing a
                            // group whose corpId is 1.
                            if (group.corpId == 1) {
                                corpLogo.setVisibility(View.VISIBLE);
                            }
                        }
                        // The account line appears when the group has an alias id, or is type 2
                        // with a positive id. A topic shows its aliasId (500 shows "500") and a
                        // group shows the raw param.
                        if (group.aliasId > 0 || (group.type == 2 && group.id > 0)) {
                            String groupAccountId = (shareInfo.getContentType() == ContentType.VCARDTOPIC) ?
                                    String.valueOf(group.aliasId) : shareInfo.param;
                            nameText.setText(context.getResources().getString(
                                    R.string.vcard_group_account_prefix, groupAccountId));
                            nameText.setVisibility(View.VISIBLE);
                        } else {
                            nameText.setVisibility(View.GONE);
                        }
                    } else {
                        // Requests the group and tags the views with the id, so 42 gives
                        // "tag_vcard42" and "tag_vcard_corp42", letting the views be matched to
                        // this group.
                        GroupLogic.getInstance().requestGroupInfo("ChatListitemRightVcard", id);
                        nameText.setTag("tag_vcard" + id);
                        corpLogo.setTag("tag_vcard_corp" + id);
                    }
                    typeText.setText(HiApplication.context.getString(R.string.vcard_group));
                    headerName = !TextUtils.isEmpty(shareInfo.getHeadName()) ? shareInfo.getHeadName() + ".jpg" : "";
                    LogUtil.i("VCardShare", headerName);
                    // Groups pass their title to the avatar loader and topics pass null.
                    if (shareInfo.getContentType() == ContentType.VCARDGROUP) {
                        ImageLoader.getInstance().loadGroupAvatar(headerName, shareInfo.getTitle(), Long.parseLong(shareInfo.param), headerImage);
                    } else {
                        ImageLoader.getInstance().loadGroupAvatar(headerName, null, Long.parseLong(shareInfo.param), headerImage);
                    }
                    break;
                case PHONE_CONTACT:
                    corpLogo.setVisibility(View.GONE);
                    typeText.setText(HiApplication.context.getString(R.string.vcard_phone_contact));
                    nameText.setVisibility(View.GONE);
                    // The last four characters of the title become the avatar key: "13800001234"
                    // gives "1234". Shorter titles are kept whole, and null becomes "".
                    String content = shareInfo.getTitle();
                    if (content != null) {
                        //取尾号
                        if (content.length() >= 4) {
                            content = content.substring(content.length() - 4);
                        }
                    } else {
                        content = "";
                    }
                    ImageLoader.getInstance().loadContactAvatar(headerImage, content, R.drawable.ic_default_headicon1);
                    break;
                default:
                    break;
            }
            // With a scale of 2, type, title and name become 16, 18 and 16 dip.
            typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes5[0] + getTextScale());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes5[1] + getTextScale());
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes5[2] + getTextScale());
            super.refreshAvatar();
            super.setSendDisplay2(chatInformation);
        } else {
            // No share or an empty param: placeholder texts plus the default online head icon.
            corpLogo.setVisibility(View.GONE);
            typeText.setText(HiApplication.context.getString(R.string.vcard_op));
            titleText.setText(HiApplication.context.getString(R.string.vcard_op));
            nameText.setVisibility(View.GONE);
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.default_headicon_online, headerImage);
        }

    }

    @Override
    public View createView(View convertView) {
        // The passed convertView is replaced by a fresh inflation each time; tagging the root with
        // this item links the view back to it.
        convertView = LayoutInflater.from(context).inflate(layoutResId, null);
        // 名片标题、名称和类型
        titleText = (TextView) convertView.findViewById(R.id.vcard_title);
        nameText = (TextView) convertView.findViewById(R.id.vcard_name);
        typeText = (TextView) convertView.findViewById(R.id.vcard_type);
        shareLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_right_share_layout);
        // 消息发送错误
        sendErrorView = convertView.findViewById(R.id.chat_item_right_send_error);
        // 消息发送提示
        sendingView = (ImageView) convertView.findViewById(R.id.chat_item_sending_display);
        // 头像
        headerImage = (SimpleDraweeView) convertView.findViewById(R.id.vcard_header);
        corpLogo = (ImageView) convertView.findViewById(R.id.corp_logo);
        convertView.setTag(this);
        return convertView;
    }

    /**
     * Content and bubble are both the share layout, so bubble interactions cover the whole card.
     */
    @Override
    public View getContentView() {
        return shareLayout;
    }

    @Override
    public View getBubbleView() {
        return shareLayout;
    }

    @Override
    public View getErrorView() {
        return sendErrorView;
    }

    /**
     * This item has no placeholder view.
     */
    @Override
    public View getPlaceholderView() {
        return null;
    }

    /**
     * Both ShareAppCallback methods do nothing.
     */
    @Override
    public void onFail(int errCode, String desc) {
    }

    @Override
    public void onAppInfo(AppInfo info) {
    }

}
