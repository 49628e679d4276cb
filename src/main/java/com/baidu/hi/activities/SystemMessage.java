/*
 * Shows a paged list of friend and group verification messages and lets the user accept pending
 * requests. initData builds one adapter over messageList and asks VerifyBoxLogic for the first
 * page. Pull-up load-more asks for later pages using the uStartId and gStartId cursors. Page
 * results and request outcomes arrive as Messages in MessageHandler, which edits the shared
 * messageList in place or changes a status by verId, then calls notifyDataSetChanged.
 * MessageAdapter renders each SysMessage by its displayType and requests group info on a cache
 * miss; setGroupHead later applies that info to the row tagged with the matching request id.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.ui.SysMessageListView;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FontSizeManager;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PullRefreshListViewFooter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息页面
 */
public class SystemMessage extends BaseActivity implements FontSizeManager.FontSizeListener {
    private static final String TAG = "SystemMessage";

    /**
     * List view holding the rows. It is looked up in initView and then used by initData,
     * setGroupHead and the handler, so initView must run before any of them.
     */
    SysMessageListView systemMsgItems;
    /**
     * The one list the adapter renders. initData creates it and the adapter keeps the same object,
     * so the handler must change it in place (clear, addAll, setStatus). Assigning a new list
     * would leave the adapter showing the old one.
     */
    List<SysMessage> messageList;
    MessageAdapter systemMsgAdapter;
    /**
     * Paging cursor for the user-request part of the verify list. It starts at 0 and is sent with
     * every fetchVerifyList call. Each time handler case 12567 applies a page, it is replaced by
     * next_u_start_id.
     */
    int uStartId = 0;
    /**
     * Paging cursor for the group-request part, sent alongside uStartId and replaced by
     * next_g_start_id in the same handler case.
     */
    int gStartId = 0;

    /**
     * Extra dip added to each row's default text sizes, not a multiplier: with a scale of 2, a
     * default of 13 becomes 15 dip. Set by the adapter constructor and by onFontChange.
     */
    float mCurrentFontScale;

    /**
     * Middle part of the avatar view tag built as requestId + GROUP_TAG + gid. With request id 57
     * and group 123 the tag is "57GROUP123"; rows bound from the group cache use request id 0,
     * giving "0GROUP123".
     */
    public static final String GROUP_TAG = "GROUP";
    /**
     * The single handler instance returned from initHandler; it holds the activity only through a
     * weak reference.
     */
    private final MessageHandler handler = new MessageHandler(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so font changes stop reaching this screen
        // once it is destroyed.
        FontSizeManager.getInstance().registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化Adapter数据，并与ListView关联
     */
    private void initData() {
        // The adapter and its list are created only once. If initData runs again, the existing
        // adapter and its rows are reattached rather than replaced.
        if (systemMsgAdapter == null) {
            messageList = new ArrayList<>();
            systemMsgAdapter = new MessageAdapter(this, messageList);
        }
        systemMsgItems.setAdapter(systemMsgAdapter);
        // Requests the verify list from the current cursors with true as first argument, whereas
        // onLoadMore passes false; the results are read back in handler case 12567.
        VerifyBoxLogic.getInstance().fetchVerifyList(true, uStartId, gStartId);
    }

    /**
     * 设置群头像
     * @param group
     * @param requestId
     */
    void setGroupHead(final Group group, final int requestId) {
        if (group == null) {
            return;
        }

        // Applies a group info result to the avatar whose tag matches requestId + GROUP_TAG + id.
        // If the row has been rebound to another message since the request, its tag has changed,
        // findViewWithTag returns null and the result is dropped, so a late reply cannot paint the
        // wrong row.
        SimpleDraweeView avatarView = (SimpleDraweeView) systemMsgItems.findViewWithTag(requestId + GROUP_TAG + group.id);
        if (avatarView != null) {
            String headUrl = Group.normalizeAvatarPath(group.head);
            // Storing the header URL as a tag lets getView reuse it when the same group is bound
            // to this view again while the group cache still misses.
            avatarView.setTag(R.id.tag_imageview_header, headUrl);
            String diName = Group.getDisplayName(group.remark, group.name);
            ImageLoader.getInstance().loadGroupAvatar(headUrl, diName, group.id, avatarView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FontSizeManager.getInstance().unregisterListener(this);
    }

    @Override
    protected void initView(final Context context) {
        systemMsgItems = (SysMessageListView) findViewById(R.id.system_msg_items);
    }


    /**
     * Back action, wired to the navigation bar through a method reference in initListener.
     */
    public void backView(final View view) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        // Layout for this screen; it must contain the system_msg_items list and the navibar_layout
        // bar that are looked up by id.
        return R.layout.conversation_system_msg;
    }

    @Override
    protected void initParam(final Context context) {
        initData();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
        ((NaviBar) findViewById(R.id.navibar_layout)).setBackListener(this::backView);
        // 设置下拉刷新的监听器
        systemMsgItems.setPullRefreshListViewListener(pullRefreshListViewListener);
        // Item clicks do nothing here; taps are handled by the click listener that getView sets on
        // each row's bgLayout.
        systemMsgItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
            }

        });
    }

    void listViewRefreshAble(final boolean refreshAble) {
        // Called with the hasMore flag of every applied page, so pull-down refresh is enabled only
        // while the page data reports hasMore.
        systemMsgItems.setPullDownRefreshEnable(refreshAble);
        systemMsgItems.setPullDownRefreshEnable(refreshAble);
    }

    void resetListViewFooter() {
        // Called from handler case 12567 after each page is applied, resetting the state of both
        // the pull header and the footer.
        systemMsgItems.resetHeaderState();
        systemMsgItems.resetFooterState();
    }

    private final PullRefreshListViewFooter.PullRefreshListener pullRefreshListViewListener =
            new PullRefreshListViewFooter.PullRefreshListener() {

                @Override
                public void onStateChanged(final int state) {
                }


                // Pull-down refresh does nothing; new data is loaded only by onLoadMore and the
                // initial fetch.
                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    // Fetches the next page from the cursors left by the last applied page, with
                    // false as first argument. Case 12567 appends the page unless its data sets
                    // is_first.
                    VerifyBoxLogic.getInstance().fetchVerifyList(false, uStartId, gStartId);
                }

            };

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Gestures with two or more pointers go to the base class's multi-touch handling; single
        // touches go to its normal dispatch.
        if (ev.getPointerCount() > 1) {
            return dispatchDoubleTouchProcess(ev);
        }
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int direction) {
        // Only FLING_RIGHT closes this page; other values are ignored.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }


    /**
     * Caches a row's child views. It is stored as the row view's tag, so a recycled row skips the
     * findViewById calls.
     */
    static class ViewHolder {
        TextView statusText;
        TextView timeText;
        Button arrowButton;
        TextView contentText;
        TextView infoText;
        TextView bodyText;
        TextView validateMsgText;
        TextView postscriptText;
        SimpleDraweeView avatarView;
        LinearLayout bgLayout;
        TextView groupMsgContentText;

    }

    /**
     * Renders each SysMessage by its displayType. Its messageList field is the same list object as
     * the activity's, and its constructor also sets the activity's mCurrentFontScale.
     */
    private class MessageAdapter         extends BaseAdapter {
        /**
         * Default dip sizes, matched by position to the views getView collects: validateMsgText
         * and timeText get 13, then content, info, group content, postscript and body get 14 each.
         * setFontSize indexes this array by view position, so it needs at least as many entries as
         * there are views.
         */
        private final float[] defaultFontSizes = { 13, 13, 14, 14, 14, 14, 14, 14 };

        @Override
        public int getCount() {
            return messageList != null ? messageList.size() : 0;
        }

        @Override
        public Object getItem(final int index) {
            return messageList != null ? messageList.get(index) : null;
        }

        @Override
        public long getItemId(final int index) {
            // The row id is simply the position.
            return index;
        }
        MessageAdapter(final Context context, final List<SysMessage> messageList) {
            this.context = context;
            this.messageList = messageList;
            // Initial scale read from FontSizeManager; later updates come from onFontChange.
            mCurrentFontScale = FontSizeManager.getFontScale(context);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int index, final View view, final ViewGroup viewGroup) {
            // Standard recycling: a null view is inflated and given a fresh ViewHolder, otherwise
            // the holder saved in its tag is reused. Every view state set below must therefore be
            // set again for each row.
            View convertView = view;
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.conversation_system_msg_item, viewGroup,
                                false);
                holder = new ViewHolder();
                holder.bgLayout = (LinearLayout) convertView.findViewById(R.id.system_msg_bg);
                holder.timeText = (TextView) convertView.findViewById(R.id.system_msg_time);
                holder.contentText = (TextView) convertView.findViewById(R.id.system_msg_content);
                holder.bodyText = (TextView) convertView.findViewById(R.id.system_msg_body);
                holder.statusText = (TextView) convertView.findViewById(R.id.system_msg_status);
                holder.arrowButton = (Button) convertView.findViewById(R.id.system_msg_arrow);
                holder.validateMsgText = (TextView) convertView.findViewById(R.id.system_msg_validate_msg);
                holder.postscriptText = (TextView) convertView.findViewById(R.id.system_msg_postscript);
                holder.infoText = (TextView) convertView.findViewById(R.id.system_msg_info);
                holder.groupMsgContentText = (TextView) convertView.findViewById(R.id.system_group_msg_content);
                holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.system_msg_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Sizes are applied on every bind, so after onFontChange calls notifyDataSetChanged,
            // recycled rows also pick up the new scale.
            ArrayList<TextView> fontViews = new ArrayList<>();
            fontViews.add(holder.validateMsgText);
            fontViews.add(holder.timeText);
            fontViews.add(holder.contentText);
            fontViews.add(holder.infoText);
            fontViews.add(holder.groupMsgContentText);
            fontViews.add(holder.postscriptText);
            fontViews.add(holder.bodyText);
            setFontSize(fontViews, defaultFontSizes);
            // Compared below with the yyyy-MM-dd form of the message time, to decide whether only
            // the clock time is shown.
            String today = DateUtil.getToday();
            final SysMessage sysMessage = messageList.get(index);
            long fromUid = sysMessage.getFromUid();
            // The message time string is parsed as a long; a value that is not a plain number
            // throws NumberFormatException while the row is bound.
            long longValue = Long.parseLong(sysMessage.getMsgTime());

            String message = sysMessage.getMessage();
            String fromName = sysMessage.getFromName();
            String fromAccount = sysMessage.getFromAccount();
            // An empty account, or the literal text "null" in any letter case, becomes "", so it
            // never ends up in brackets after the name.
            fromAccount = TextUtils.isEmpty(fromAccount) || "null".equalsIgnoreCase(fromAccount) ? "" : fromAccount;
            long toUid = sysMessage.getToUid();
            String toName = sysMessage.getToName();
            String toAccount = sysMessage.getToAccount();
            int verType = sysMessage.getVerType();// 群or好友 1 好友 2 群
            int displayType = sysMessage.getDisplayType();
            int status = sysMessage.getStatus();
            int autoValidate = sysMessage.getAutoValidate();
            long finisherUid = sysMessage.getFinisherUid();
            String finisher = sysMessage.getFinisher();
            String finisherName = sysMessage.getFinisherName();
            String headUrl = sysMessage.getPicture();
            // Since 6 is not above 6, this picture goes to loadOnlineHeadIcon below. For
            // displayType above 6, headUrl is replaced or ignored by the group avatar logic.
            if (displayType == 6 && sysMessage.getOpUid() > 0) {
                //指定别人邀请自己入群
                headUrl = sysMessage.getOpPicture();
            }
            // Group fields are filled only for verType 2, where toAccount holds the group id and
            // must parse as a long. The display name comes from toName, or from the cached group
            // name when StringUtils2.isNull reports toName as null. Anything still empty becomes
            // "--".
            long gid = 0;
            String diName = "";
            Group group = null;
            if (verType == 2) {
                gid = Long.parseLong(sysMessage.getToAccount());
                diName = sysMessage.getToName();
                group = GroupLogic.getInstance().getGroupCache(gid);
                if (StringUtils2.isNull(diName)) {
                    if (group != null) {
                        diName = group.name;
                    }
                }
            }
            if (TextUtils.isEmpty(diName)) {
                diName = "--";
            }

            // Date-only text by default. It is replaced by HH:mm:ss below when the date equals
            // today, so a message from this afternoon shows something like 14:05:09.
            String time = DateUtil.formatTime(longValue, "yyyy-MM-dd");
            // Builds the sender label. With both name and account it is "abc<xyz>". Otherwise a
            // known contact for fromUid replaces both with its display name and account; with no
            // contact, an empty name becomes "--". The account is then appended only if non-empty,
            // so name "abc" with no account and no contact stays "abc".
            if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(fromAccount)) {
                fromName += "<" + fromAccount + ">";
            } else {
                Contact2 contact = ContactManager3.getInstance().getContact(fromUid);
                if (contact != null) {
                    fromName = contact.getDisplayName();
                    fromAccount = contact.baiduId;
                } else {
                    if (TextUtils.isEmpty(fromName)) {
                        fromName = "--";
                    }
                }
                if (!TextUtils.isEmpty(fromAccount)) {
                    fromName += "<" + fromAccount + ">";
                }
            }

            if (verType == 1) {
                holder.validateMsgText.setText(R.string.system_validate_msg);
            } else {
                holder.validateMsgText.setText(R.string.system_group_validate_msg);
            }

            // Types above 6 show a group avatar. With a known gid the view is tagged with that
            // gid, and the picture URL comes from the group cache, from the header tag left on
            // this same view, or from a new group info request. Without a gid, a default group
            // icon is shown.
            if (displayType > 6) {
                if (gid != 0) {// 可以获取信息的时候都是verType == 2
                    Object prevIdTag = holder.avatarView.getTag(R.id.tag_imageview_id);
                    // The tag_imageview_id tag lets the next bind of this view tell whether it
                    // showed the same group.
                    holder.avatarView.setTag(R.id.tag_imageview_id, gid);
                    if (group != null) {  // 从缓存中获取到了信息
                        headUrl = group.getAvatarUrl();
                        // Rows filled from the cache are tagged with request id 0, since no
                        // request is outstanding for them.
                        holder.avatarView.setTag(R.id.tag_imageview_header, headUrl);
                        holder.avatarView.setTag(0 + GROUP_TAG + gid);
                    } else {
                        // 缓存中获取不到
                        Object header = holder.avatarView.getTag(R.id.tag_imageview_header);
                        // The id tag is read before it is set to this gid, so reuse happens only
                        // when the row last showed this same group and a header URL tag is on the
                        // view. The Long is unboxed here, so this is a value
                        // comparison, not a reference comparison.
                        Long preGid = (Long) prevIdTag;
                        if (preGid == null) {
                            preGid = 0l;
                        }
                        if (header != null && preGid != 0 && preGid == gid) {
                            // 视为正好是同步返回
                            headUrl = (String) header;
                            holder.avatarView.setTag(0 + GROUP_TAG + gid);
                        } else {
                            // 真的是新的id 则获取远程数据
                            int requestId = GroupLogic.getInstance().requestGroupInfo("SystemMessage::getView415", gid);
                            // Tags the view with the returned request id. Handler case 12338
                            // passes that id back as arg1, and setGroupHead fills this avatar only
                            // if the tag still matches. Until then headUrl is null and the loader
                            // gets only the name and gid.
                            holder.avatarView.setTag(requestId + GROUP_TAG + gid);
                            headUrl = null;
                        }
                    }
                    // Only a cached group can be recognised as type 6; those use loadTopicAvatar,
                    // and every other case uses loadGroupAvatar.
                    if (group != null && group.type == 6) {
                        ImageLoader.getInstance().loadTopicAvatar(headUrl, gid, holder.avatarView);
                    } else {
                        ImageLoader.getInstance().loadGroupAvatar(headUrl, diName, gid, holder.avatarView);
                    }
                    LogUtil.i(TAG, "Try to get group info.");
                } else {
                    // Default group icon, decoded at a square size equal to the hw_1 dimension.
                    int headIconWidth = context.getResources().getDimensionPixelSize(R.dimen.hw_1);
                    ResizeOptions targetSize = new ResizeOptions(headIconWidth, headIconWidth);
                    ImageLoader.getInstance().loadResourceImage(R.drawable.default_headicon_group,
                                    targetSize, holder.avatarView);
                    LogUtil.i(TAG, "Can not get group info.");
                }
            } else {
                // Types 6 and below show the personal head icon from the message picture, or from
                // the inviter's picture chosen above.
                ImageLoader.getInstance().loadOnlineHeadIcon(headUrl, holder.avatarView);
            }

            // Baseline visibility for recycled rows: contentText keeps its space while hidden, and
            // infoText and groupMsgContentText collapse. Each case below turns on what it uses.
            holder.contentText.setVisibility(View.INVISIBLE);
            holder.infoText.setVisibility(View.GONE);
            holder.groupMsgContentText.setVisibility(View.GONE);

            if (time.equals(today)) {
                time = DateUtil.formatTime(longValue, "HH:mm:ss");
                LogUtil.i("BaseResponse", "time 2 " + longValue);
            }

            // Each case sets the visibility of the time, body, postscript, arrow and status views
            // itself. The friend cases 0, 1, 2, 3 and 5 fill the contentText and infoText pair; 6
            // and above fill groupMsgContentText.
            switch (displayType) {
            case 0: // 你的添加请求被拒绝
                holder.contentText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                // The label is built from the recipient fields, while the tag carries the sender
                // uid.
                String info = context.getResources().getString(R.string.system_deny_your_request);
                String disName = getDisName(toName, toAccount, toUid);

                holder.contentText.setText(disName);
                holder.contentText.setTag(String.valueOf(fromUid));
                holder.infoText.setText(info);
                break;
            // Case 1 has no body and falls through, so types 1 and 3 render identically.
            case 1: // 有人接受你的添加请求
                
            case 3: // 有人接受你的添加请求
                holder.contentText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                String info1 = context.getResources().getString(R.string.system_passed_your_request);
                String disName1 = getDisName(toName, toAccount, toUid);
                holder.contentText.setText(disName1);
                holder.contentText.setTag(String.valueOf(fromUid));
                holder.infoText.setText(info1);
                break;
            case 2: // 收到某人的好友验证请求
                holder.contentText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.postscriptText.setVisibility(View.VISIBLE);
                String infoInfo = null;
                // An auto-validated request is shown as already agreed, with the added-you text
                // instead of the request text.
                if (autoValidate == 1) {
                    status = 1;
                    infoInfo = context.getResources().getString(R.string.system_add_your_request);
                } else {
                    infoInfo = context.getResources().getString(R.string.system_content);
                }
                holder.timeText.setText(time);
                holder.contentText.setText(fromName);
                holder.contentText.setTag(String.valueOf(fromUid));
                holder.infoText.setText(infoInfo);
                // With no postscript message, both the postscript label and the body collapse.
                if (StringUtils2.isNotNull(message)) {
                    holder.bodyText.setText(message);
                } else {

                    holder.postscriptText.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                }
                // True whenever fromUid is already in the contact cache; it then forces status 1
                // even when the stored status says otherwise.
                boolean isPeerReject = false;
                if (ContactManager3.getInstance().getContact(fromUid) != null) {
                    isPeerReject = true;
                }
                if (isPeerReject) {
                    status = 1;
                }
                // Status display: 0 shows the enabled agree button, and 1 to 4 show the agreed,
                // rejected, ignored and overtime texts. Any other value, such as 5 set by handler
                // cases 770 and 771, only hides the status text.
                switch (status) {
                case 0:
                    holder.arrowButton.setVisibility(View.VISIBLE);
                    holder.arrowButton.setEnabled(true);
                    holder.arrowButton.setText(R.string.agree);
                    holder.statusText.setVisibility(View.INVISIBLE);
                    // The listener captures this bind's sysMessage and is replaced on every
                    // status-0 bind, so a recycled button acts on the message its row currently
                    // shows.
                    holder.arrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            agreeRequest(sysMessage);
                        }
                    });
                    break;
                case 1:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.agreed);
                    break;
                case 2:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.rejected);
                    break;
                case 3:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.ignored);
                    break;
                case 4:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.overtime);
                    break;
                default:
                    holder.statusText.setVisibility(View.INVISIBLE);
                    break;
                }
                break;
            case 5: // 有人请求添加你为好友
                holder.contentText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.postscriptText.setVisibility(View.VISIBLE);
                holder.timeText.setText(time);
                if (StringUtils2.isNotNull(message)) {
                    holder.bodyText.setText(message);
                } else {
                    holder.postscriptText.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                }
                String info3 = context.getResources().getString(R.string.system_add_your_request);
                holder.contentText.setText(fromName);
                holder.contentText.setTag(String.valueOf(fromUid));
                holder.infoText.setText(info3);
                // An existing contact shows added regardless of status. Otherwise the same status
                // mapping applies but without a case for 2, so status 2 only hides the status
                // text.
                if (ContactManager3.getInstance().getContact(fromUid) != null) {
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.added);
                } else {
                    switch (status) {
                    case 0:
                        holder.statusText.setVisibility(View.INVISIBLE);
                        holder.arrowButton.setVisibility(View.VISIBLE);
                        holder.arrowButton.setText(R.string.add);
                        holder.arrowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                agreeRequest(sysMessage);
                            }
                        });
                        break;
                    case 1:
                        holder.arrowButton.setVisibility(View.INVISIBLE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.added);
                        break;
                    case 3:
                        holder.arrowButton.setVisibility(View.INVISIBLE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.ignored);
                        break;
                    case 4:
                        holder.arrowButton.setVisibility(View.INVISIBLE);
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.overtime);
                        break;
                    default:
                        holder.statusText.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
                break;
            case 6: // 请求入群 你是管理者
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.postscriptText.setVisibility(View.VISIBLE);
                holder.timeText.setText(time);
                if (StringUtils2.isNotNull(message)) {
                    holder.bodyText.setText(message);
                } else {
                    holder.postscriptText.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                }

                // Auto-validated joins show the success text and leave with break, which ends the
                // outer switch and skips the status mapping below.
                if (autoValidate == 1) {
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.INVISIBLE);
                    String infovv = context.getResources().getString(R.string.system_group_other_add_success,
                                    fromName, diName);
                    holder.groupMsgContentText.setText(infovv);
                    break;
                } else {
                    // A positive op uid selects the invited-by text. getDisName gets null for the
                    // account, so the name<account> form is skipped: the contact cache supplies
                    // the label when it knows the op uid, otherwise the op name or "--".
                    if (sysMessage.getOpUid() > 0) {
                        //受邀请入群消息
                        String dis = getDisName(sysMessage.getOpName(), null, sysMessage.getOpUid());
                        String infovv = context.getResources().getString(R.string.system_group_req_add_from_other, dis, fromName, diName);
                        holder.groupMsgContentText.setText(infovv);
                    } else {
                        String infovv = context.getResources()
                                .getString(R.string.system_group_req_add, fromName, diName);
                        holder.groupMsgContentText.setText(infovv);
                    }
                    // The accept listener is set for every non-automatic type 6 row, but the
                    // button is visible only when status is 0.
                    holder.arrowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            sendGroupSysMsgAgree(sysMessage);
                        }
                    });
                }
                // Same status mapping as type 2, without the contact override.
                switch (status) {
                case 0:
                    holder.arrowButton.setVisibility(View.VISIBLE);
                    holder.arrowButton.setEnabled(true);
                    holder.arrowButton.setText(R.string.agree);
                    holder.statusText.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.agreed);
                    break;
                case 2:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.rejected);
                    break;
                case 3:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.ignored);
                    break;
                case 4:
                    holder.arrowButton.setVisibility(View.INVISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.overtime);
                    break;
                default:
                    holder.statusText.setVisibility(View.INVISIBLE);
                    break;
                }
                break;
            case 7: // 您已成功加入
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.timeText.setText(time);
                // Shows the finisher's label; status 1 picks the success text and every other
                // status the failure text.
                String name = getDisName(finisherName, finisher, finisherUid);
                if (status == 1) {
                    String infoved = context.getResources().getString(R.string.system_group_add_success, name);
                    holder.groupMsgContentText.setText(infoved);
                } else {
                    String infoved = context.getResources().getString(R.string.system_group_add_failure, name);
                    holder.groupMsgContentText.setText(infoved);
                }
                break;
            case 8: // 某人退出聊天
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.timeText.setText(time);
                String info8 = context.getResources().getString(R.string.system_group_out, diName);
                holder.groupMsgContentText.setText(info8);
                break;
            case 9:
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                String info9 = context.getResources().getString(R.string.system_group_msg2, diName);
                String name2;
                // In types 9 and 10, a finisher equal to the current user is shown with the you
                // string instead of a name.
                if (finisherUid == AccountManager.getInstance().getCurrentImid()) {
                    name2 = context.getResources().getString(R.string.you);
                } else {
                    name2 = getDisName(finisherName, finisher, finisherUid);
                }
                // The group part is formatted first, then inserted as the second argument of
                // system_group_msg1.
                String infoved9 = context.getResources().getString(R.string.system_group_msg1, name2, info9);
                holder.groupMsgContentText.setText(infoved9);
                break;
            case 10:
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                String info10 = context.getResources().getString(R.string.system_group_msg4, diName);
                String name10;
                if (finisherUid == AccountManager.getInstance().getCurrentImid()) {
                    name10 = context.getResources().getString(R.string.you);
                } else {
                    name10 = getDisName(finisherName, finisher, finisherUid);
                }
                String infoved10 = context.getResources().getString(R.string.system_group_msg3, name10, info10);
                holder.groupMsgContentText.setText(infoved10);
                break;
            case 11:
                //给自己的转让请求
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);

                holder.bodyText.setVisibility(View.VISIBLE);
                holder.postscriptText.setVisibility(View.VISIBLE);

                holder.timeText.setText(time);
                if (StringUtils2.isNotNull(message)) {
                    holder.bodyText.setText(message);
                } else {
                    holder.postscriptText.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                }
                String toYouStr = context.getResources().getString(R.string.system_transfer_to_you, diName);
                holder.groupMsgContentText.setText(toYouStr);
                break;
            case 12:
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                final String infoved12;
                // Status 1 chooses the accepted text and any other status the refused text; both
                // carry the finisher label and the group name.
                if (status == 1) {
//                    接受
                    final String name12 = getDisName(finisherName, finisher, finisherUid);
                    infoved12 = context.getResources().getString(R.string.system_accept_transfer_request, name12, diName);
                    holder.groupMsgContentText.setText(infoved12);
                } else {
//                    拒绝
                    final String name12 = getDisName(finisherName, finisher, finisherUid);
                    infoved12 = context.getResources().getString(R.string.system_refuse_transfer_request, name12, diName);
                    holder.groupMsgContentText.setText(infoved12);
                }
                break;
            case 13:

                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                final String infoved13 = context.getResources().getString(R.string.system_disband_group, diName);
                holder.groupMsgContentText.setText(infoved13);
                break;
            case 14:
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);

                // 请求加入群聊
                final String infoved14 = context.getResources().getString(R.string.system_group_msg6,fromName, diName);
                holder.groupMsgContentText.setText(infoved14);
                if (StringUtils2.isNotNull(message)) {
                    holder.bodyText.setText(message);
                } else {
                    holder.postscriptText.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.GONE);
                }
                break;
            case 15:
                holder.timeText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);

                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                final String group_sys_msg1 = context.getResources().getString(R.string.group_sys_msg1);
                final String group_sys_msg2 = context.getResources().getString(R.string.group_sys_msg2);
                // The group name is placed between two separate resource strings rather than
                // passed as a format argument.
                holder.groupMsgContentText.setText(group_sys_msg1 + diName + group_sys_msg2);
                break;
            case 16:
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);
                String group_tc = context.getResources().getString(R.string.group);
                String group_tc_msg = context.getResources().getString(R.string.system_quit_group);
                String group_tc_you = context.getResources().getString(R.string.you);


                // The sender's label replaces you whenever fromUid is not the current user. The
                // message resource is then formatted with the group word followed directly by the
                // group name.
                if(fromUid != AccountManager.getInstance().getCurrentImid()){
                    group_tc_you = fromName;
                }
                holder.groupMsgContentText.setText(group_tc_you + String.format(group_tc_msg, group_tc + diName));

                break;
            case 17:
                //邀请他人入群的消息
                holder.groupMsgContentText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.bodyText.setVisibility(View.GONE);
                holder.postscriptText.setVisibility(View.GONE);
                holder.timeText.setText(time);

                final String name17 = getDisName(finisherName, finisher, finisherUid);

                final String status17;
                if (status == 1) {
                    status17 = context.getResources().getString(R.string.agreed2);
                } else {
                    status17 = context.getResources().getString(R.string.rejected2);
                }
                // The invited members' names are joined by VerifyBoxLogic from the message's op
                // members. They are inserted together with the finisher label, the agreed or
                // rejected word, and the group name.
                final String memberShowNames = VerifyBoxLogic.getInstance().joinMemberNames(sysMessage.getOpMembers());
                final String temp = context.getResources().getString(R.string.system_invated_other_into_group, name17, status17, memberShowNames, diName);
                holder.groupMsgContentText.setText(temp);
                break;
            default:
                // Unlisted types only hide the action button and the status text.
                holder.arrowButton.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
                break;
            }

            // Tapping anywhere on the row opens SystemMsgDetail with this SysMessage under the
            // "message" extra, so SysMessage must be a type that Intent.putExtra accepts.
            holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(SystemMessage.this, SystemMsgDetail.class);
                    intent.putExtra("message", sysMessage);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        // 同意用户之间好友请求
        void agreeRequest(final SysMessage s) {
            // The network check runs before anything is sent. The list is not touched here; a
            // row's status changes only when a handler case matches the message's id against
            // verId.
            if (!NetworkUtil.isConnected()) {
                ToastUtil.showToast(R.string.chat_net_fail);
                return;
            }
            SystemMessageLogic.getInstance().handleFriendRequest(s);
        }

        // 用户同意群验证消息
        void sendGroupSysMsgAgree(final SysMessage sysMessage) {
            // Same offline guard as agreeRequest, then the group request is handed to
            // SystemMessageLogic.acceptRequest.
            if (!NetworkUtil.isConnected()) {
                ToastUtil.showToast(R.string.chat_net_fail);
                return;
            }
            SystemMessageLogic.getInstance().acceptRequest(sysMessage);
        }
        // 获取显示的str
        private String getDisName(final String finisherName, final String finisher, final long finisherUid) {
            // Same rules as the sender label in getView: "abc" with "xyz" gives "abc<xyz>", and a
            // contact for the uid overrides both. With neither an account nor a contact, an empty
            // name becomes "--".
            String nameStr = finisherName;
            String finisherStr = finisher;
            if (!TextUtils.isEmpty(finisherName) && !TextUtils.isEmpty(finisherStr)) {
                nameStr += "<" + finisherStr + ">";
            } else {
                Contact2 cont = ContactManager3.getInstance().getContact(finisherUid);
                if (cont != null) {
                    nameStr = cont.getDisplayName();
                    finisherStr = cont.baiduId;
                } else {
                    if (TextUtils.isEmpty(nameStr)) {
                        nameStr = "--";
                    }
                }
                if (!TextUtils.isEmpty(finisherStr)) {
                    nameStr += "<" + finisherStr + ">";
                }
            }
            return nameStr;
        }

        /** 传递过来的context */
        private final Context context;
        /** 消息列表 */
        private final List<SysMessage> messageList;
    }

    /**
     * 设置字体
     * @param views
     * @param sizes
     */
    void setFontSize(ArrayList<TextView> views, float[] sizes) {
        // Each size is the default plus the current scale, in dip, so sizes must be at least as
        // long as views.
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizes[i] + mCurrentFontScale);
        }
    }

    @Override
    public void onFontChange(float fontScale) {
        LogUtil.d(TAG, "FontSize::system--->onFontChange : " + fontScale);
        // The scale is stored before notifyDataSetChanged because each rebound row reads
        // mCurrentFontScale in setFontSize.
        mCurrentFontScale = fontScale;
        systemMsgAdapter.notifyDataSetChanged();
    }
    /**
     * 更新UI的Handler
     *
     */
    private static class MessageHandler extends Handler {
        // 创建handler之前先获取它的弱引用，避免引用的生命周期更长而导致内存泄露
        final WeakReference<SystemMessage> activityRef;

        MessageHandler(final SystemMessage activity) {
            activityRef = new WeakReference<SystemMessage>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // When the activity has been collected, the message is dropped entirely, including the
            // super call below.
            final SystemMessage activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                // Cases 770 and 771 set status 5 on the message whose id equals verId and show the
                // failure toast. The list is redrawn even if no id matched; status 5 has no label
                // in the adapter, so only the status text is hidden.
                case 770:
                case 771:
                    Bundle data = msg.getData();
                    if (data != null) {
                        long verId = data.getLong("verId");
                        for (SysMessage sysMessage : activity.messageList) {
                            if (sysMessage.getId() == verId) {
                                sysMessage.setStatus(5);
                                break;
                            }
                        }
                    }
                    activity.systemMsgAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(R.string.system_handle_failed);
                    break;
                case 12564:
                    // obj must be a String; any other type fails the cast.
                    ToastUtil.showToast((String) msg.obj);
                    break;
                // Marks the matching message with status 2, shown as rejected, and records the
                // current user as finisher.
                case 12565:
                    data = msg.getData();
                    if (data != null) {
                        long verId = data.getLong("verId");
                        for (SysMessage sysMessage : activity.messageList) {
                            if (sysMessage.getId() == verId) {
                                sysMessage.setStatus(2);
                                sysMessage.setFinisherUid(AccountManager.getInstance().getCurrentImid());
                                break;
                            }
                        }
                    }
                    activity.systemMsgAdapter.notifyDataSetChanged();
                    break;
                // Marks the matching message with status 3, shown as ignored, again recording the
                // current user as finisher.
                case 12563:
                    data = msg.getData();
                    if (data != null) {
                        long verId = data.getLong("verId");
                        for (SysMessage sysMessage : activity.messageList) {
                            if (sysMessage.getId() == verId) {
                                sysMessage.setStatus(3);
                                sysMessage.setFinisherUid(AccountManager.getInstance().getCurrentImid());
                                break;
                            }
                        }
                    }
                    activity.systemMsgAdapter.notifyDataSetChanged();
                    break;
                case 12567: {  // 拉取系统消息
                    data = msg.getData();
                    if (data != null) {
                        // The first visible position is read before the list changes and restored
                        // afterwards, so applying a page does not move the user's place in the
                        // list.
                        final int firstVisiblePosition = activity.systemMsgItems.getFirstVisiblePosition();
                        // 调用Logic层提供的方法获取结果
                        List<SysMessage> messageListRaw = VerifyBoxLogic.getInstance().getSysMessages();
                        // The result is copied into a new ArrayList before being added, so the
                        // activity's list never shares the list object returned by the logic
                        // layer.
                        List<SysMessage> messageList = new ArrayList<>(messageListRaw);

                        //有这个字段 直接clear实例 否则分页
                        if (data.getBoolean("is_first")) {
                            // With is_first set, the old rows are cleared and the page replaces
                            // them. Otherwise the page is appended: 20 rows shown plus a 20-row
                            // page gives 40.
                            activity.messageList.clear();
                        }

                        activity.messageList.addAll(messageList);
                        activity.systemMsgAdapter.notifyDataSetChanged();
                        activity.resetListViewFooter();
                        // hasMore decides whether pull-down refresh stays enabled.
                        activity.listViewRefreshAble(data.getBoolean("hasMore"));
                        //赋值新的uStartId gStartId
                        activity.uStartId = data.getInt("next_u_start_id");
                        activity.gStartId = data.getInt("next_g_start_id");

                        // Posting with zero delay runs the restore after the current handler
                        // message has returned.
                        activity.systemMsgItems.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.systemMsgItems.setSelectionFromTop(firstVisiblePosition, 0);
                            }
                        }, 0);

                    }
                    break;
                }
                // Cases 769 and 772 mark the matching message as agreed (status 1), with the
                // current user as finisher.
                case 769:
                case 772:
                    data = msg.getData();
                    if (data != null) {
                        long verId = data.getLong("verId");
                        for (SysMessage sysMessage : activity.messageList) {
                            if (sysMessage.getId() == verId) {
                                sysMessage.setStatus(1);
                                sysMessage.setFinisherUid(AccountManager.getInstance().getCurrentImid());
                                break;
                            }
                        }
                    }
                    activity.systemMsgAdapter.notifyDataSetChanged();
                    break;
                case 12338:
                    //消息说明: obj为群，arg1添加标志，下载头像用
                    if (msg.obj != null) {
                        // 只更新 根据arg1(消息requestId) 找到view 再根据 view的gid判断
                        activity.setGroupHead((Group) msg.obj, msg.arg1);
                    }
                // Case 12338 has no break and continues into default, which only breaks.
                default:
                    break;
                }
                // Every message handled while the activity exists is also passed to
                // Handler.handleMessage.
                super.handleMessage(msg);
            }
        }
    }

}
