/*
 * Shows an incoming shared business card for a public account, a friend, a group or topic, or a
 * phone contact. bindData first parses the card's param as a numeric id. If that fails for
 * anything but a phone contact, it shows a generic card and stops. Otherwise it sets the title,
 * then fills the name line, type label, corp badge and header picture for each content type.
 * Cached contacts and groups are used when present; if not, the views are handed to ShareLogic, or
 * GroupLogic is asked to fetch the group. The ShareAppCallback methods are empty, so app-info
 * results have no effect here.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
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

public class ChatLeftVcardItem extends ChatAppItemBase implements ShareLogic.ShareAppCallback {

    private TextView titleView;
    private TextView nameView;
    private TextView typeView;
    private LinearLayout shareLayout;
    private SimpleDraweeView headerImage;
    private ImageView corpLogo;

    /**
     * 消息分享名片item
     * @param mContext context
     * @param msgType 消息类型
     * @param listView listview
     */
    public ChatLeftVcardItem(Context mContext, int msgType, ChatListView listView) {
        super(mContext, msgType, listView);
        this.layoutResId = R.layout.chat_listitem_left_vcard;
        this.type = chatInformation.getDisplayMsgType();
    }

    /**
     * 为item各控件绑定数据
     */
    @Override
    @SuppressLint({"ResourceAsColor", "SetTextI18n"})
    public void bindData() {
        ShareContent shareInfo = (ShareContent) chatInformation.getShareMessage();
        if (shareInfo != null) {
            // Stays 0 for a phone contact whose param is not numeric, so later lookups use id 0.
            long vcardId = 0;

            try {
                // For example, "12345" gives 12345. A null or non-numeric param throws and is
                // caught below.
                vcardId = Long.parseLong(shareInfo.param);
            } catch (Exception e) {
                if (shareInfo.getContentType() != ContentType.PHONE_CONTACT) {
                    corpLogo.setVisibility(View.GONE);
                    typeView.setText(HiApplication.context.getString(R.string.vcard_op));
                    titleView.setText(HiApplication.context.getString(R.string.vcard_op));
                    nameView.setVisibility(View.GONE);
                    headerImage.setImageResource(R.drawable.default_headicon_online);

                    LogUtil.e("ChatListitemLeftVcard",
                            "ChatListitemLeftVcard::setViewParamAccordingtoChatData::shareInfo.param is illegal");
                    // Returning here skips the text sizing and the avatar binding at the end of
                    // the method.
                    return;
                } else {
                    LogUtil.d("ChatListitemLeftVcard",
                            "ChatListitemLeftVcard::shareInfo.param is illegal and contentType is phoneContact");
                }
            }
            // A null title, or one that is blank after trimming, falls back to the default vcard
            // string.
            if (shareInfo.getTitle() != null && shareInfo.getTitle().trim().length() != 0) {
                titleView.setText(shareInfo.getTitle());
            } else {
                titleView.setText(HiApplication.context.getString(R.string.vcard));
            }

            //绑定消息 发送组名称
            bindGroupName(chatInformation);

            // Reset to visible before the switch, so a hide from an earlier bind of this item does
            // not persist. Cases that need it hidden hide it again.
            nameView.setVisibility(View.VISIBLE);
            switch (shareInfo.getContentType()) {
                case VCARDPUBLIC:
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(shareInfo.getAccount());
                    corpLogo.setVisibility(View.GONE);
                    typeView.setText(HiApplication.context.getString(R.string.vcard_public));
                    // With a picture name, the header is decoded from bytes carried in the
                    // message; if those bytes are null or empty, the header is left unchanged.
                    // Without a picture name, the header is loaded from the head URL.
                    if (shareInfo.getPicName() != null && shareInfo.getPicName().length() > 0) {
                        byte[] pic = shareInfo.getPicBytes();
                        if (pic != null && pic.length > 0) {
                            headerImage.setImageBitmap(
                                    BitmapFactory.decodeByteArray(pic, 0, pic.length));
                        }
                    } else {
                        ImageLoader.getInstance().loadPublicHeadIconDefault(shareInfo.getHeadUrl(), headerImage);
                    }
                    break;
                case VCARDFRIEND:
                    corpLogo.setVisibility(View.GONE);
                    boolean isNickNameEmpty = false;
                    // An empty title hides the account line, and the flag tells displayVCardFriend
                    // that the nickname was empty.
                    if (TextUtils.isEmpty(shareInfo.getTitle())) {
                        nameView.setVisibility(View.GONE);
                        isNickNameEmpty = true;
                    } else {
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(
                                context.getResources().getString(R.string.vcard_account_prefix) + shareInfo.getAccount());
                    }
                    Contact2 con = ContactManager3.getInstance().getContact(vcardId);
                    if (con != null) {
                        titleView.setText(con.getShowName());
                        // The department line appears only for corp users. It uses the first
                        // cached department; if there is none, ShareLogic fills nameView and
                        // corpLogo itself.
                        if (AccountManager.getInstance().getCurrentUser().isCorpUser()) {
                            List<DepartmentEntity> depts = con.getDepartments();
                            if (depts != null && depts.size() > 0) {
                                corpLogo.setVisibility(View.VISIBLE);
                                nameView.setVisibility(View.VISIBLE);
                                nameView.setText(context.getResources().getString(R.string.vcard_group_dept_prefix)
                                        + depts.get(0).getDepartmentName());
                            } else {
                                ShareLogic.getInstance().displayVCardDept(vcardId, nameView, corpLogo);
                            }
                        }
                    } else {
                        // The contact is not in the local cache, so ShareLogic gets the views and
                        // fills title, name and badge.
                        ShareLogic.getInstance().displayVCardFriend(
                                vcardId, titleView, nameView, corpLogo, isNickNameEmpty);
                    }
                    typeView.setText(HiApplication.context.getString(R.string.vcard_friend));
                    String photoFileNameFriend = "";
                    if (!TextUtils.isEmpty(shareInfo.getImageName())) {
                        // For example, an image name "abc" becomes "abc.jpg"; an empty name passes
                        // "" to the loader.
                        photoFileNameFriend = shareInfo.getImageName() + ".jpg";
                    }
                    LogUtil.i("VCardShare", photoFileNameFriend);
                    ImageLoader.getInstance().loadFriendAvatar(photoFileNameFriend, vcardId, headerImage);
                    break;
                case VCARDGROUP:
                case VCARDTOPIC:
                    corpLogo.setVisibility(View.GONE);
                    Group g = GroupLogic.getInstance().getGroupCache(vcardId);
                    // A cached group with a positive timestamp counts as loaded; otherwise a fetch
                    // is requested below.
                    if (g != null && g.timestamp > 0) {
                        if (AccountManager.getInstance().getCurrentUser().isCorpUser()
                                && g.corpId == 1) {
                            corpLogo.setVisibility(View.VISIBLE);
                        }
                        // The account line appears when aliasId is positive, or when type is 2 and
                        // id is positive. A group shows the raw param, while a topic shows its
                        // aliasId, so a topic with aliasId 88 shows 88.
                        if (g.aliasId > 0 || (g.type == 2 && g.id > 0)) {
                            String showNum = shareInfo.param;
                            if (shareInfo.getContentType() == ContentType.VCARDTOPIC) {
                                showNum = String.valueOf(g.aliasId);
                            }
                            nameView.setText(context.getResources().getString(R.string.vcard_group_account_prefix,
                                    showNum));
                            nameView.setVisibility(View.VISIBLE);
                        } else {
                            nameView.setVisibility(View.GONE);
                        }
                    } else {
                        // Requests the group and tags both views with strings built from the id.
                        // For example, id 42 gives "tag_vcard42" and "tag_vcard_corp42".
                        GroupLogic.getInstance().requestGroupInfo("ChatListitemLeftVcard", vcardId);
                        nameView.setTag("tag_vcard" + vcardId);
                        corpLogo.setTag("tag_vcard_corp" + vcardId);
                    }
                    typeView.setText(HiApplication.context.getString(R.string.vcard_group));
                    String photoFileName = "";
                    if (!TextUtils.isEmpty(shareInfo.getImageName())) {
                        photoFileName = shareInfo.getImageName() + ".jpg";
                    }
                    LogUtil.i("VCardShare", photoFileName);
                    // The group avatar loader also gets the card title; the topic loader does not.
                    if (shareInfo.getContentType() == ContentType.VCARDGROUP) {
                        ImageLoader.getInstance().loadGroupAvatar(
                                photoFileName, shareInfo.getTitle(), vcardId, headerImage);
                    } else {
                        ImageLoader.getInstance().loadTopicAvatar(
                                photoFileName, vcardId, headerImage);
                    }
                    break;
                case PHONE_CONTACT:
                    typeView.setText(HiApplication.context.getString(R.string.vcard_phone_contact));
                    nameView.setVisibility(View.GONE);
                    // The last four characters of the title become the avatar key. For example,
                    // "5551234567" gives "4567"; shorter titles are kept whole and null becomes
                    // "".
                    String number = shareInfo.getTitle();
                    if (number != null) {
                        if (number.length() >= 4) {
                            number = number.substring(number.length() - 4);
                        }
                    } else {
                        number = "";
                    }
                    ImageLoader.getInstance().loadContactAvatar(
                            headerImage,
                            number,
                            R.drawable.ic_default_headicon1
                    );
                    break;
                default:
                    break;
            }

            // Unit 1 is dp: with a text scale of 2, type and name become 16dp and title 18dp.
            typeView.setTextSize(1, baseTextSizes[0] + getTextScale());
            titleView.setTextSize(1, baseTextSizes[1] + getTextScale());
            nameView.setTextSize(1, baseTextSizes[2] + getTextScale());
            super.bindAvatar(chatInformation);
        }
    }

    /**
     * 初始化item各控件
     * @param convertView view
     * @return view
     */
    @Override
    public View createView(View convertView) {
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_head);
        titleView = (TextView) v.findViewById(R.id.vcard_title);
        nameView = (TextView) v.findViewById(R.id.vcard_name);
        typeView = (TextView) v.findViewById(R.id.vcard_type);
        shareLayout = (LinearLayout) v.findViewById(R.id.chat_item_left_share_layout);
        headerImage = (SimpleDraweeView)v.findViewById(R.id.vcard_header);
        corpLogo = (ImageView)v.findViewById(R.id.corp_logo);
        displayName = (TextView) v.findViewById(R.id.chat_item_left_text_nickname);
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
        return shareLayout;
    }

    @Override
    public View getBubbleView() {
        return shareLayout;
    }
    @Override
    public View getPlaceholderView() {
        return null;
    }

    @Override
    public void onAppInfo(AppInfo appInfo) {
    }

    @Override
    public void onFail(int errCode, String msg) {
    }

    /**
     * Base sizes in dp, indexed by bindData in this order before the user's text scale is added.
     */
    private static final float[] baseTextSizes = {
            14f, //typeView, baseTextSizes[0]
            16f, //titleView, baseTextSizes[1]
            14f, //nameView, baseTextSizes[2]
    };
}
