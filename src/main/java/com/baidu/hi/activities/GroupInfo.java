/*
 * Shows the profile page of a group or topic: its name, avatar, id, announcement, introduction,
 * member grid, the user's own card name, a grid of operations, and switches for pinning,
 * notification scheme and following. initParam reads the chat id and starts a DataLoader load of
 * LOAD_GROUP_FROM_LOCAL. loadData fills the fields, and loadFinish, given the same load type,
 * calls initShow, which lays out the page for a member or a non-member. Later UI events reach
 * handleMessage through InfoHandler, replace or update the shared field group, and re-run that
 * load. SchemeController owns the notification-scheme row and reports changes back through
 * SchemeSwitchListener.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupMemberAdapter2;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatTopStatus;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.group.card2.GroupCardManager;
import com.baidu.hi.group.otto.AppDetailChangeEvent;
import com.baidu.hi.listener.ChatListener;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.logic.GroupInfoLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.GroupQuitLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageTopLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.msgsearch.LinkSpan;
import com.baidu.hi.msgsearch.MsgSearchLinksActivity;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.widget.Switch;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群资料页
 */
public class GroupInfo extends SelectActivity implements GroupCardManager.GetCardsCallback, ChatListener, AssistantSettingListener {
    private static final String TAG = "GroupInfo";
    private TextView titleTextview;
    private View nameDivider;
    TextView groupName;
    TextView groupCard;
    LinearLayout groupNameLayout;
    SimpleDraweeView groupHead;
    ImageView groupQrIcon;
    private LinearLayout convDeleteLayout;
    private LinearLayout groupQuitLaout;
    private Button groupJoinButton;
    private LinearLayout groupchatLayout;
    private LinearLayout groupVoipLayout;
    private RecyclerView groupMemberRecycleview;
    private GroupMemberAdapter2 memberAdapter;
    private ConstraintLayout topConversationLayout;
    private ConstraintLayout groupMemberLayout;
    private ConstraintLayout groupCardLayout;
    private TextView groupMemebrCount;
    private Button backButton;
    private TextView groupAnnouncement;
    private TextView groupIntroduction;
    private ConstraintLayout groupIntroductionContainer;
    private ConstraintLayout groupAnnouncementContaioner;
    private TextView groupAnnTitle;
    private TextView groupIntroductionTitle;
    private Button forwardButton;
    private RecyclerView operateList;
    private ConstraintLayout groupOpetationLayout;
    private View intruductionDivider;
    private ConstraintLayout groupManagerLayout;

    /**
     * Set in loadData from whether the current account is above plain member level in this group.
     */
    private boolean isOwner;

    private TextView tvGroupId;
    /**
     * Icon drawables and spans are built once in onCreate and reused by every showGroupName call:
     * the flag marks a corp group, and the pen marks a name the member can edit.
     */
    BitmapDrawable groupNameDrawable;
    BitmapDrawable nameEditDrawable;
    private ImageSpan nameCorpSpan;
    private ImageSpan nameEditSpan;

    /**
     * Only gathers data into fields and touches no views; loadFinish applies the result for the
     * same load type. For the group load, the cached group replaces the field only when one
     * exists, so otherwise group keeps the id set in initParam. The manager and owner flags, the
     * linkified bulletin and the own card name are refreshed together from that group.
     */
    @Override
    public void loadData(final int loadType) {
        switch (loadType) {
            case LOAD_GROUP_FROM_LOCAL:
                Group groupCache = GroupLogic.getInstance().getGroupCache(group.id);
                if (groupCache != null) {
                    group = groupCache;
                }
                isManager = GroupMemberLogic.getInstance().isMemberManager(group.id, AccountManager.getInstance().getCurrentImid());
                isOwner = GroupMemberLogic.getInstance().isAboveMemberLevel(group.id, AccountManager.getInstance().getCurrentImid());
                // A null bulletin is what makes initBulletin show the none-setting placeholder, so
                // an empty bulletin is stored as null rather than as empty text.
                if (StringUtils2.isNotEmpty(group.bulletin)) {
                    bulletin = GroupLogic.getInstance().linkifyText(context, group.bulletin);
                } else {
                    bulletin = null;
                }
                myCardName = GroupMemberLogic.getInstance().getMemberName(group.id, AccountManager.getInstance().getCurrentImid());
                break;
            case LOAD_GROUP_MEMBER_CARD_NAME:
                myCardName = GroupMemberLogic.getInstance().getMemberName(group.id, AccountManager.getInstance().getCurrentImid());
                break;
        }
    }

    /**
     * Applies what loadData gathered. The group load rebuilds the whole page through initShow,
     * while the card-name load only rewrites the card text, falling back to the none-setting
     * string when there is no name.
     */
    @Override
    public void loadFinish(final int loadType) {
        switch (loadType) {
            case LOAD_GROUP_FROM_LOCAL: //数据加载完成
                initShow();
                break;
            case LOAD_GROUP_MEMBER_CARD_NAME: //数据加载完成
                if (StringUtils2.isNotNull(myCardName)) {
                    groupCard.setText(myCardName);
                } else {
                    groupCard.setText(getString(R.string.none_setting));
                }
                break;
        }
    }

    /**
     * Gates the member and card requests in initMemberData: it starts true, initMemberData clears
     * it after asking, a group-refresh event sets it from its bundle, and an update event clears
     * it.
     */
    private boolean isNeedGetMember = true;
    /** Set from initMemberData's own member request until a member event answers it. */
    private boolean isGettingMember = false;
    /**
     * Load types handed to DataLoader and switched on in loadData and loadFinish; the close-page
     * event also compares its arg1 with LOAD_GROUP_FROM_LOCAL.
     */
    private static final int LOAD_GROUP_FROM_LOCAL = 200;
    private static final int LOAD_GROUP_MEMBER_CARD_NAME = 201;
    /**
     * The group being shown. It starts empty with only its id filled in initParam, and is then
     * replaced by the cached copy in loadData or by the refreshed copy in handleMessage; almost
     * all view code reads it.
     */
    Group group = new Group();
    /**
     * Chat id taken from the intent; incoming events are matched against it before they act.
     */
    long gid;
    /**
     * Copied from group in showGroupName; a value above zero adds the flag icon to the name.
     */
    int corpId = 0;
    Context context;

    /**
     * Set to this page in initShow and handed to the verify-code dialog, so that onVerification
     * receives the entered code.
     */
    private ChatListener listener;

    /**
     * Card callback for the request made in getGroupCards, so the view work is moved to the UI
     * thread. A null or empty list changes nothing. Otherwise the member grid reloads before
     * refreshGroupCard picks the current user's card out of the list.
     */
    @Override
    public void onSuccess(final List<GroupCard> cards2) {
        if (cards2 == null || cards2.isEmpty()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initMemberAdapter();
                refreshGroupCard(cards2);
            }
        });
    }

    /**
     * Passed to the share target picker in share; a message with what 200 shows the sent toast.
     */
    private final Handler shareSuccessHandler = new ShareSuccessHandler(this);
    /**
     * Returned from initHandler, so the base activity delivers its UI events here and they end in
     * handleMessage.
     */
    final InfoHandler groupInfoHandler = new InfoHandler(this);
    private String isFrom;

    /**
     * Holds the page weakly so a pending message does not keep a finished page alive; messages
     * that arrive after the page is gone are dropped.
     */
    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<GroupInfo> activityRef;

        ShareSuccessHandler(GroupInfo activity) {
            activityRef = new WeakReference<GroupInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupInfo activity = activityRef.get();
            if (activity != null) {
                activity.handleShareSuccessMessage(msg);
            }
        }
    }

    void handleShareSuccessMessage(Message message) {
        if (message.what == 200) {
            Toast.makeText(GroupInfo.this, getResources().getString(R.string.sendok), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pin switch. mIsTop holds the last known pin state (1 pinned, 0 not) so the switch listener
     * can skip changes that already match it.
     */
    Switch mTopConversationSetting;

    int mIsTop;
    /**
     * Scheme list dialog, kept so that opening a new one dismisses the previous one and a choice
     * in the list can close it.
     */
    Dialog mSchmeDialog;

    private SchemeController groupSetSchemeHelper;

    /**
     * The custom navigation bar starts with color s_37; the scroll listener in initListener later
     * switches it between s_37 and s_34.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.navibar_layout);
        setCustomizeColor(R.color.s_37, true);
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Registers on the event bus for onAppDetailChangeEvent (onDestroy unregisters), builds the
     * two name icon spans once, and reads the pin state. Each icon is given extra width and right
     * gravity, which leaves a gap on its left: a flag 20 px wide gets bounds of 20 + dip2px(6)
     * with the bitmap drawn at the right edge.
     */
    @Override
    @SuppressLint("RtlHardcoded")
    protected void onCreate(final Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);

        HiApplication.getEventBus().register(this);
        if (groupNameDrawable == null) {
            groupNameDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.e_flag_icon);
            int padding = ToastUtil.dip2px(6);
            groupNameDrawable.setBounds(0, 0, groupNameDrawable.getIntrinsicWidth() + padding, groupNameDrawable.getIntrinsicHeight());
            groupNameDrawable.setGravity(Gravity.RIGHT);
        }
        if (nameCorpSpan == null) {
            nameCorpSpan = new ImageSpan(groupNameDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
        }
        if (nameEditDrawable == null) {
            nameEditDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.group_name_edit);
            int padding = ToastUtil.dip2px(5);
            nameEditDrawable.setBounds(0, 0, nameEditDrawable.getIntrinsicWidth() + padding, nameEditDrawable.getIntrinsicHeight());
            nameEditDrawable.setGravity(Gravity.RIGHT);
        }
        if (nameEditSpan == null) {
            nameEditSpan = new ImageSpan(nameEditDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        }
        setConversationIsTopStatus(gid, group.type);
    }

    /**
     * All touches go through the base's dispatchTouchProcess; checkFling below closes the page on
     * a right fling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int direction) {
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * Rebinding the operation grid re-reads the unread count shown on the topics item in bindItem,
     * so the badge is current after returning from another page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (operateListAdapter != null) {
            operateListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the pin state off the UI thread and applies it in onPostExecute; a missing
     * ConversationManager counts as not pinned (0). mIsTop is stored before setChecked, so for
     * states 0 and 1 the switch listener sees no change and starts no pin task if it fires on this
     * call.
     */
    @SuppressLint("StaticFieldLeak")
    private void setConversationIsTopStatus(final long conversationId, int type) {
        final long chatId = conversationId;
        final int chatType = type;
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                ConversationManager conversationManager = ConversationManager.getInstance();
                return (conversationManager != null) ? conversationManager.getTopStatus(chatId, chatType) : 0;
            }

            @Override
            protected void onPostExecute(Integer state) {
                mIsTop = state;
                if (state == 1) {
                    mTopConversationSetting.setChecked(true);
                } else {
                    mTopConversationSetting.setChecked(false);
                }
            }
        };
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the avatar at a square size of dimension hw_2. Groups (type 2) use the group loader,
     * which also takes the display name, and other types use the topic loader. The white border is
     * added only when the drawee already has rounding params.
     */
    private void setHeaderImage(long imid, final String path, String name, SimpleDraweeView groupIcon) {
        int mImageSize = getResources().getDimensionPixelSize(R.dimen.hw_2);
        final com.facebook.imagepipeline.common.ResizeOptions size = new com.facebook.imagepipeline.common.ResizeOptions(mImageSize, mImageSize);
        String localPath = Group.normalizeAvatarPath(path);
        if (group.type == 2) {
            ImageLoader.getInstance().loadGroupAvatarWithSize(localPath, name, imid, size, groupIcon);
        } else {
            ImageLoader.getInstance().loadTopicAvatarWithSize(localPath, imid, size, groupIcon);
        }
        RoundingParams builder = groupIcon.getHierarchy().getRoundingParams();
        if (builder != null) {
            builder.setBorder(Color.WHITE, getResources().getDimension(R.dimen.px_3));
            groupIcon.getHierarchy().setRoundingParams(builder);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
        GroupInfoLogic.getInstance().clear();
    }

    /**
     * Reads the source page and chat id, and sets group.id so loadData can look up the cached
     * group. It then starts the local load and asks for fresh group info; fresh data is applied
     * when a matching refresh event reaches handleMessage.
     */
    @Override
    protected void initParam(final Context context) {
        isFrom = IntentUtil.getStringExtra(this, "is_from");
        gid = IntentUtil.getLongExtra(this, "chat_intent_chatId");

        group.id = gid;
        initParamT(context, false);
        //加载群或话题信息
        GroupLogic.getInstance().requestGroupInfo("GroupInfo::initParam", gid);
    }

    /**
     * Re-runs the local load, which ends in initShow. Only a changed group with a positive corp id
     * also syncs its group apps.
     */
    private void initParamT(final Context context, boolean isGroupChanged) {
        DataLoader.getInstance().load(this, LOAD_GROUP_FROM_LOCAL, this);
        if (isGroupChanged && group != null && group.corpId > 0) {
            GroupAppManager.getInstance().syncGroupApps(group.id, false);
        }
    }


    /**
     * 群名显示：isFlagQ且无备注时只显示单行，否则显示全名称
     */
    private void showGroupName() {
        // Builds the display text. With isFlagQ and no remark, the name stays on one line and is
        // cut past 18 characters: a 25-character name becomes its first 18 characters plus "...".
        // Otherwise the name may wrap. A remark puts the name in brackets behind it, as
        // remark(name).
        String eidtStr = null;
        if (group.isFlagQ() && StringUtils2.isNull(group.remark)) {
            groupName.setSingleLine(true);
            groupName.setMaxLines(1);
            groupName.setEllipsize(TextUtils.TruncateAt.END);
            if ((group.name.length() > 18)) {
                eidtStr = group.name.substring(0, 18) + "...";
            } else {
                eidtStr = group.name;
            }
        } else {
            groupName.setSingleLine(false);
            groupName.setMaxLines(Integer.MAX_VALUE);
            eidtStr = group.name;
        }
        if (StringUtils2.isNotEmpty(group.remark)) {
            eidtStr = group.remark + "(" + eidtStr + ")";
        }
        // Two placeholder characters are appended: the second-to-last one carries the corp flag
        // span and the last one the edit span, and each placeholder that isn't needed is cut off.
        // For "Team", a corp member keeps "Team))" with both spans, while someone with neither
        // ends with plain "Team".
        SpannableString spanable = new SpannableString(eidtStr + "))");
        boolean isCorp = false;
        boolean isEdit = false;
        corpId = group.corpId;
        //如果有corp认证，显示旗子
        if (corpId > 0) {
            spanable.setSpan(nameCorpSpan, spanable.length() - 2, spanable.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            isCorp = true;
        } else {
            //无corp时，去掉占位
            spanable = new SpannableString(spanable.subSequence(0, spanable.length() - 1));
        }
        //在群内时，显示修改框符号
        if (group.flagM != 0) {
            spanable.setSpan(nameEditSpan, spanable.length() - 1, spanable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            isEdit = true;
        } else {
            spanable = new SpannableString(spanable.subSequence(0, spanable.length() - 1));
        }
        // removeOnGlobalLayoutListener exists only from API 16, so the line-break adjustment runs
        // only there. The plain text is set first so that the layout pass knows its line count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            groupName.setText(eidtStr);
            //绘制完成动态计算群名字多行时，布局调整
            final SpannableString finalSpanagle = spanable;
            final boolean finalIsCorp = isCorp;
            final boolean finalIsEdit = isEdit;
            final String finalStr = (eidtStr != null) ? eidtStr : "";
            groupNameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once, so the adjustment runs for one layout pass only.
                    groupNameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int textViewWidth = groupName.getMeasuredWidth();
                    int w = 0;
                    TextPaint paint = groupName.getPaint();
                    // Sums the width of each character, divides by the line count to get an
                    // average line width, and adds the icon widths. If the sum exceeds the view
                    // width, the icons move to a new line together with the two characters before
                    // them, so count is 4 with both icons and 3 with one. For "Team))" with both
                    // icons, "Te" stays on the first line and "am))" goes after the break.
                    for (int i = 0; i < finalStr.length(); i++) {
                        w = (int) (w + paint.measureText(finalStr, i, i + 1));
                    }
                    w = w / groupName.getLineCount();
                    w = finalIsCorp ? w + groupNameDrawable.getIntrinsicWidth() : w;
                    w = finalIsEdit ? w + nameEditDrawable.getIntrinsicWidth() : w;
                    int count = 0;
                    if (finalIsCorp && finalIsEdit) {
                        count = 4;
                    } else if (finalIsCorp || finalIsEdit) {
                        count = 3;
                    }
                    if (w > textViewWidth && count > 0) {
                        SpannableStringBuilder finalSpanagle1 = new SpannableStringBuilder(finalSpanagle.subSequence(0, finalSpanagle.length() - count));
                        finalSpanagle1.append("\n");
                        finalSpanagle1.append(finalSpanagle.subSequence(finalSpanagle.length() - count, finalSpanagle.length()));
                        groupName.setText(finalSpanagle1);
                    } else {
                        groupName.setText(finalSpanagle);
                    }
                }
            });
        } else {
            groupName.setText(spanable);
        }
    }

    /**
     * 初始化界面显示
     */
    private void initShow() {
        // Builds the page from group and the fields loadData set; a flagM of 0 selects the
        // non-member layout.
        if (group != null) {
            //已不在群
            if (group.flagM == 0) {
                groupOpetationLayout.setVisibility(View.GONE);
                groupMemberLayout.setVisibility(View.GONE);
                groupManagerLayout.setVisibility(View.GONE);
                groupCardLayout.setVisibility(View.GONE);
                topConversationLayout.setVisibility(View.GONE);
                findViewById(R.id.group_set_no_disturb).setVisibility(View.GONE);
                findViewById(R.id.group_scheme_layout).setVisibility(View.GONE);
                findViewById(R.id.view_follow_group_setting_container).setVisibility(View.GONE);
                groupAnnouncementContaioner.setVisibility(View.GONE);
                groupIntroductionContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.ic_group_introduction).setVisibility(View.GONE);
                convDeleteLayout.setVisibility(View.GONE);
                groupQuitLaout.setVisibility(View.GONE);
                groupJoinButton.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.GONE);
                findViewById(R.id.bottom_divider).setVisibility(View.INVISIBLE);
                findViewById(R.id.bottom_action_container).setVisibility(View.INVISIBLE);
                groupHead.setClickable(false);
                showGroupName();
                groupNameLayout.setClickable(false);


                setHeaderImage(group.id, group.head, group.getDisplayName(), groupHead);
                groupQrIcon.setVisibility(View.GONE);
                // The alias is shown when there is one, otherwise the real id for type 2 groups
                // only, and in any other case the row is hidden. For members, initGroupId shows a
                // masked value instead of hiding the row.
                if (group.aliasId > 0) {
                    tvGroupId.setVisibility(View.VISIBLE);
                    tvGroupId.setText(getString(R.string.group_id, group.aliasId));
                } else if (group.type == 2 && group.id > 0) {
                    tvGroupId.setVisibility(View.VISIBLE);
                    tvGroupId.setText(getString(R.string.group_id, group.id));
                } else {
                    tvGroupId.setVisibility(View.GONE);
                }

                groupIntroductionContainer.setClickable(false);
                // On the non-member page the divider under the introduction is a grey band 10 dp
                // high.
                intruductionDivider.setBackgroundColor(getResources().getColor(R.color.s_22));
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.height = ToastUtil.dip2px(10);
                intruductionDivider.setLayoutParams(params2);
                initIntruduction();
            } else {
                groupNameLayout.setClickable(true);
                groupAnnouncementContaioner.setClickable(true);

                groupOpetationLayout.setVisibility(View.VISIBLE);
                groupMemberLayout.setVisibility(View.VISIBLE);
                groupManagerLayout.setVisibility(View.VISIBLE);
                groupCardLayout.setVisibility(View.VISIBLE);
                topConversationLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.group_set_no_disturb).setVisibility(View.VISIBLE);
                findViewById(R.id.group_scheme_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.view_follow_group_setting_container).setVisibility(View.VISIBLE);
                groupIntroductionContainer.setVisibility(View.VISIBLE);
                convDeleteLayout.setVisibility(View.VISIBLE);
                groupQuitLaout.setVisibility(View.VISIBLE);
                groupJoinButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_action_container).setVisibility(View.VISIBLE);

                showGroupName();
                titleTextview.setText(group.getDisplayName());
                initGroupId();

                // Managers see the manager entry and a 1 px divider inset by 13 dp on each side;
                // other members get the 10 dp grey band, and the entry is hidden.
                if (isManager) {
                    groupManagerLayout.setVisibility(View.VISIBLE);
                    intruductionDivider.setBackgroundColor(getResources().getColor(R.color.s_35));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.height = 1;
                    params.leftMargin = ToastUtil.dip2px(13);
                    params.rightMargin = ToastUtil.dip2px(13);
                    intruductionDivider.setLayoutParams(params);
                } else {
                    groupManagerLayout.setVisibility(View.GONE);
                    intruductionDivider.setBackgroundColor(getResources().getColor(R.color.s_22));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.height = ToastUtil.dip2px(10);
                    intruductionDivider.setLayoutParams(params);
                }
                initBulletin();
                initIntruduction();
                // Uses the card name gathered by loadData; a later card callback may overwrite it
                // through refreshGroupCard.
                if (StringUtils2.isNotNull(myCardName)) {
                    groupCard.setText(myCardName);
                } else {
                    groupCard.setText(getString(R.string.none_setting));
                }

                listener = this;
                setHeaderImage(group.id, group.head, group.getDisplayName(), groupHead);
                setScheme(group.scheme);

                // Asks the server for members and cards only while isNeedGetMember is set; in
                // every case it redraws the count and grid from local data.
                initMemberData();
                initOperateLayout();

                // The follow state is read per kind: groups (type 2) from group follows, other
                // types from topic follows.
                boolean isFollow = (group.type == 2 ? FollowManager.getInstance().isGroupFollowed(group.id) : FollowManager.getInstance().isTopicFollowed(group.id));
                followSwitch.setChecked(isFollow);
            }
        }
    }

    /**
     * For members the id row is always visible, showing the alias, else the real id for type 2
     * groups, else a masked string. A tap on the masked string only shows a toast.
     */
    private void initGroupId() {
        tvGroupId.setVisibility(View.VISIBLE);
        if (group.aliasId > 0) {
            tvGroupId.setText(getString(R.string.group_id, group.aliasId));
        } else if (group.type == 2 && group.id > 0) {
            tvGroupId.setText(getString(R.string.group_id, group.id));
        } else {
            tvGroupId.setText("*******");
        }
    }

    /**
     * Two layouts. An empty bulletin puts the placeholder on the title's row, right-aligned before
     * the arrow icon, with the title pinned to the container bottom. A bulletin gets its own
     * full-width block under the title, and the title's bottom constraint is cleared (-1 means
     * unset).
     */
    @SuppressLint("RtlHardcoded")
    private void initBulletin() {
        if (bulletin == null || !StringUtils2.isNotEmpty(bulletin.toString())) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightToLeft = R.id.ic_group_announcement;
            layoutParams.leftToRight = R.id.group_announcement_title;
            layoutParams.topToTop = R.id.group_announcement_title;
            layoutParams.bottomToBottom = R.id.group_announcement_title;
            layoutParams.leftMargin = ToastUtil.dip2px(8);
            layoutParams.rightMargin = ToastUtil.dip2px(5);
            groupAnnouncement.setLayoutParams(layoutParams);
            groupAnnouncement.setGravity(Gravity.END);
            ConstraintLayout.LayoutParams groupTitleParams = (ConstraintLayout.LayoutParams) groupAnnTitle.getLayoutParams();
            groupTitleParams.bottomToBottom = groupAnnouncementContaioner.getId();
            groupTitleParams.bottomMargin = ToastUtil.dip2px(12);
            groupAnnTitle.setLayoutParams(groupTitleParams);
            groupAnnouncement.setText(R.string.none_setting);
        } else {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftToLeft = groupAnnouncementContaioner.getId();
            layoutParams.rightToRight = groupAnnouncementContaioner.getId();
            layoutParams.bottomToBottom = groupAnnouncementContaioner.getId();
            layoutParams.topToBottom = R.id.group_announcement_title;
            layoutParams.setMargins(ToastUtil.dip2px(12), ToastUtil.dip2px(8), ToastUtil.dip2px(12), ToastUtil.dip2px(10));
            groupAnnouncement.setLayoutParams(layoutParams);
            groupAnnouncement.setGravity(Gravity.LEFT);
            ConstraintLayout.LayoutParams groupTitleParams = (ConstraintLayout.LayoutParams) groupAnnTitle.getLayoutParams();
            groupTitleParams.bottomToBottom = -1;
            groupTitleParams.bottomMargin = 0;
            groupAnnTitle.setLayoutParams(groupTitleParams);

            groupAnnouncement.setText(bulletin);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void initIntruduction() {
        // Mirrors initBulletin for the description: text with content goes in a full-width block
        // below the title, and an absent description puts the placeholder at the end of the title
        // row.
        if (StringUtils2.isNotNull(group.desc)) {
            groupIntroduction.setText(group.desc);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftToLeft = groupIntroductionContainer.getId();
            layoutParams.rightToRight = groupIntroductionContainer.getId();
            layoutParams.topToBottom = groupIntroductionTitle.getId();
            layoutParams.setMargins(0, ToastUtil.dip2px(8), 0, ToastUtil.dip2px(10));
            groupIntroduction.setLayoutParams(layoutParams);
            groupIntroduction.setGravity(Gravity.LEFT);
            ConstraintLayout.LayoutParams groupTitleParams = (ConstraintLayout.LayoutParams) groupIntroductionTitle.getLayoutParams();
            groupTitleParams.bottomToBottom = -1;
            groupTitleParams.bottomMargin = 0;
            groupIntroductionTitle.setLayoutParams(groupTitleParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightToLeft = R.id.ic_group_introduction;
            layoutParams.leftToRight = groupIntroductionTitle.getId();
            layoutParams.topToTop = groupIntroductionTitle.getId();
            layoutParams.bottomToBottom = groupIntroductionTitle.getId();
            layoutParams.leftMargin = ToastUtil.dip2px(8);
            layoutParams.rightMargin = ToastUtil.dip2px(5);
            groupIntroduction.setLayoutParams(layoutParams);
            groupIntroduction.setGravity(Gravity.END);
            ConstraintLayout.LayoutParams groupTitleParams = (ConstraintLayout.LayoutParams) groupIntroductionTitle.getLayoutParams();
            groupTitleParams.bottomToBottom = groupIntroductionContainer.getId();
            groupIntroductionTitle.setLayoutParams(groupTitleParams);
            groupIntroduction.setText(R.string.none_setting);
        }
    }

    /**
     * Bus event registered in onCreate. It rebuilds the operation grid so the topics and apps
     * items follow changes to the group's apps.
     */
    @Subscribe
    public void onAppDetailChangeEvent(AppDetailChangeEvent event) {
        initOperateLayout();
    }

    /**
     * Each item is a two-entry list, with the icon drawable id at index 0 and the label string id
     * at index 1; the click handler switches on the label id. Search, files, pictures and links
     * are always present. When enterprise apps are enabled and the group has a corp id, topics is
     * added if the topic app has a non-empty frame url, followed by apps.
     */
    private void initOperateLayout() {
        List<List<Integer>> operateItemList = new ArrayList<>();

        List<Integer> searchItem = new ArrayList<>();
        searchItem.add(R.drawable.group_operate_search);
        searchItem.add(R.string.group_info_operate_search);
        operateItemList.add(searchItem);

        List<Integer> fileItem = new ArrayList<>();
        fileItem.add(R.drawable.group_operate_file);
        fileItem.add(R.string.group_info_operate_file);
        operateItemList.add(fileItem);

        List<Integer> picItem = new ArrayList<>();
        picItem.add(R.drawable.group_operate_pics);
        picItem.add(R.string.group_info_operate_pics);
        operateItemList.add(picItem);

        List<Integer> linkItem = new ArrayList<>();
        linkItem.add(R.drawable.group_operate_links);
        linkItem.add(R.string.group_info_operate_links);
        operateItemList.add(linkItem);

        if (EappManager.getInstance().isEappEnabled() && group.corpId > 0) {
            GroupApp groupApp = GroupAppManager.getInstance().getGroupApp(gid, Constant.GROUP_TOPIC_APP_ID);
            if (groupApp != null && groupApp.getGroup_frame_url() != null &&
                groupApp.getGroup_frame_url().length() > 0 ) {
                List<Integer> topicsItem = new ArrayList<>();
                topicsItem.add(R.drawable.group_operate_topics);
                topicsItem.add(R.string.group_info_operate_topics);
                operateItemList.add(topicsItem);
            }
            List<Integer> appsItem = new ArrayList<>();
            appsItem.add(R.drawable.group_operate_apps);
            appsItem.add(R.string.group_info_operate_apps);
            operateItemList.add(appsItem);

        }

        // Up to five items fit one row with one column each; six items give four columns, which
        // makes two rows. For example, 4 items give 4 columns and 6 items give 4 columns.
        int spanCount = (operateItemList.size() <= 5) ? operateItemList.size() : 4;

        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        operateList.setLayoutManager(layoutManager);
        // The adapter is created once. Later calls refill the list it holds through setData, and
        // the new layout manager and rebind take effect immediately.
        if (operateListAdapter == null) {
            operateListAdapter = new OperateListAdapter(context, operateItemList, new ItemClickListener<List<Integer>>() {

                @Override
                public void onItemClick(final int position, List<Integer> item) {
                    int operResId = item.get(1);
                    switch (operResId) {
                        case R.string.group_info_operate_apps:
                            Intent intent = new Intent(GroupInfo.this, GroupAppListActivity.class);
                            intent.putExtra("chat_intent_chatId", gid);
                            startActivity(intent);
                            break;
                        case R.string.group_info_operate_file:
                            Intent fileAct = new Intent(GroupInfo.this, FileListActivity.class);
                            fileAct.putExtra("target_type", group.type);
                            fileAct.putExtra("gid", gid);
                            startActivity(fileAct);
                            break;
                        case R.string.group_info_operate_search:
                            Map<String, String> datas = new HashMap<String, String>();
                            datas.put("chat_intent_chatId", String.valueOf(gid));
                            datas.put("chat_intent_type", String.valueOf(group.type));
                            IntentUtil.startActivity(GroupInfo.this, ChatSearchActivity.class, datas);
                            break;
                        case R.string.group_info_operate_pics:
                            // The message lookup reads the database, so it runs on TaskExecutor.
                            // The key of the first message returned, when there is one, is passed
                            // as CURRENT_PICTURE_ITEM. Groups (type 2) read from group messages,
                            // and other types read visible topic messages.
                            TaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    List<ChatMessage> msgs;
                                    if (group.type == 2) {
                                        msgs = GroupMessageDBUtil.getInstance().findNewestMessage(gid,2);
                                    } else {
                                        msgs = TopicMessageDBUtil.getInstance().findVisibleByGroup(gid);
                                    }
                                    Intent pecIntent = new Intent(GroupInfo.this, PictureWallActivity.class);
                                    pecIntent.putExtra("chat_id", gid);
                                    if (null != msgs && !msgs.isEmpty()) {
                                        pecIntent.putExtra("CURRENT_PICTURE_ITEM", msgs.get(0).getMsgKeyOne());
                                    }
                                    pecIntent.putExtra("chat_type", group.type);
                                    startActivity(pecIntent);
                                }
                            });
                            break;
                        case R.string.group_info_operate_links:
                            IntentUtil.startActivity(GroupInfo.this, MsgSearchLinksActivity.class, "chat_intent_chatId", gid, "chat_intent_type", group.type);
                            break;
                        case R.string.group_info_operate_topics:
                            // The app's state is checked again at click time: it opens only if the
                            // topic app still exists with status 1 and enterprise apps are still
                            // enabled, and otherwise a notice toast is shown.
                            GroupApp groupApp = GroupAppManager.getInstance().getGroupApp(gid, Constant.GROUP_TOPIC_APP_ID);
                            if(groupApp != null && groupApp.getStatus() == 1 && EappManager.getInstance().isEappEnabled()) {
                                LogUtil.d("GroupInfo", "start group app, gid is " + gid);
                                GroupAppManager.getInstance().openApp(context, groupApp, null);
                            } else {
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }

                @Override
                public void onItemLongClick(int position, List<Integer> item) {
                }
            });
        } else {
            operateListAdapter.setData(operateItemList);
        }
        operateList.setAdapter(operateListAdapter);
        operateListAdapter.notifyDataSetChanged();
    }

    /**
     * The controller receives group.scheme; the pin row's visibility follows the argument and is
     * hidden for scheme 5.
     */
    private  void setScheme(int scheme){

        groupSetSchemeHelper.setScheme(group.scheme);
        if(scheme == 5){
            topConversationLayout.setVisibility(View.GONE);
        }else{
            topConversationLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reloads only the own card name; loadFinish for this type then rewrites the card text.
     */
    private void setMyGroupCard() {
        DataLoader.getInstance().load(this, LOAD_GROUP_MEMBER_CARD_NAME, this);
    }

    /**
     * Members and their cards are requested once. The flag is set again only by a group refresh
     * event that asks for it.
     */
    private void initMemberData() {
        if (isNeedGetMember) {
            GroupMemberLogic.getInstance().requestGroupMembers(group.id, 0, group.lastUpdateId);
            getGroupCards();
            isNeedGetMember = false;
            // Marks that the next member update answers this request, which lets handleMessage
            // reload the grid even when that update reports no fetch.
            isGettingMember = true;
        }
        groupMemebrCount.setText(String.valueOf(group.memberCount));
        initMemberAdapter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_info_layout_main;
    }

    /**
     * Finds every view that initListener and initShow use. SchemeController is built here because
     * it looks up its own rows in this layout. The container is padded by the status bar height so
     * the content starts below it.
     */
    @Override
    protected void initView(Context context) {
        backButton = (Button) findViewById(R.id.back_btn);
        titleTextview = (TextView) findViewById(R.id.title_text);
        forwardButton = (Button) findViewById(R.id.forward_btn);
        groupNameLayout = (LinearLayout) findViewById(R.id.group_name_layout);
        groupName = (TextView) findViewById(R.id.group_name);
        nameDivider = findViewById(R.id.title_divider);
        tvGroupId = (TextView) findViewById(R.id.group_id);
        groupQrIcon = (ImageView) findViewById(R.id.group_qr_icon);
        groupAnnouncementContaioner = (ConstraintLayout) findViewById(R.id.group_announcement_container);
        groupAnnouncement = (TextView) findViewById(R.id.group_announcement);
        groupAnnTitle = (TextView) findViewById(R.id.group_announcement_title);
        groupIntroductionTitle = (TextView) findViewById(R.id.group_introduction_title);
        groupIntroduction = (TextView) findViewById(R.id.group_introduction);
        groupIntroductionContainer = (ConstraintLayout) findViewById(R.id.group_introduction_container);
        intruductionDivider = findViewById(R.id.introduction_divider);
        groupCardLayout = (ConstraintLayout) findViewById(R.id.group_card_container);
        groupCard = (TextView) findViewById(R.id.group_card_value);
        groupHead = (SimpleDraweeView) findViewById(R.id.group_head);
        topConversationLayout = (ConstraintLayout) findViewById(R.id.top_conversation_layout);
        groupMemberLayout = (ConstraintLayout) findViewById(R.id.group_member_layout);
        groupMemebrCount = (TextView) findViewById(R.id.group_member_num);
        groupMemberRecycleview = (RecyclerView) findViewById(R.id.group_member_recyclerview);
        operateList = (RecyclerView) findViewById(R.id.grop_manage_operate_list);
        groupOpetationLayout = (ConstraintLayout) findViewById(R.id.group_operation_container);
        groupchatLayout = (LinearLayout) findViewById(R.id.group_chat_layout);
        groupVoipLayout = (LinearLayout) findViewById(R.id.group_voip_layout);
        convDeleteLayout = (LinearLayout) findViewById(R.id.group_conv_delete);
        groupQuitLaout = (LinearLayout) findViewById(R.id.group_quit);
        mTopConversationSetting = (Switch) findViewById(R.id.top_conversation_switch);
        groupSetSchemeHelper = new SchemeController(this, R.id.group_info_container);
        followSwitch = (Switch) findViewById(R.id.follow_group_setting_switch);
        groupManagerLayout = (ConstraintLayout) findViewById(R.id.group_manager_container);
        findViewById(R.id.group_info_container).setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, 0);
        groupJoinButton = (Button) findViewById(R.id.group_join);
    }

    private Switch followSwitch;
    private OperateListAdapter operateListAdapter;
    private SpannableStringBuilder bulletin;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListener(final Context context) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // Compares the name row's screen y with the title's top plus h_7. While the row is below
        // that point, the large header is shown, the bar turns s_34 and the title is hidden. Once
        // the row scrolls up, the bar shows the title on s_37 and the header goes invisible, which
        // keeps its space so the layout does not jump.
        groupNameLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] location = new int[2];
                groupNameLayout.getLocationOnScreen(location);
                if (location[1] > titleTextview.getTop() + getResources().getDimension(R.dimen.h_7)) {
                    titleTextview.setVisibility(View.GONE);
                    nameDivider.setVisibility(View.GONE);
                    findViewById(R.id.navibar_layout).setBackgroundColor(getResources().getColor(R.color.s_34));
                    groupHead.setVisibility(View.VISIBLE);
                    groupNameLayout.setVisibility(View.VISIBLE);
                } else {
                    titleTextview.setVisibility(View.VISIBLE);
                    nameDivider.setVisibility(View.VISIBLE);
                    findViewById(R.id.navibar_layout).setBackgroundColor(getResources().getColor(R.color.s_37));
                    groupHead.setVisibility(View.INVISIBLE);
                    groupNameLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        groupHead.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar viewer also receives isManager, so editing rights follow the same
                // flag as the rest of the page.
                GroupLogic.getInstance().showGroupAvatar(GroupInfo.this, group, isManager);
            }
        });
        groupMemberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                IntentUtil.startActivity(GroupInfo.this, GroupMembers.class, "group_id", group.id);
            }
        });
        convDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                deleteConvForSure();
            }
        });
        groupchatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //关掉群聊天界面
                for (Activity d : activities) {
                    if (d instanceof Chat) {
                        d.finish();
                    }
                }
                IntentUtil.startActivity(GroupInfo.this, Chat.class, "chatUserImid", group.id, "chat_intent_type", group.type);
                GroupAppManager.getInstance().onEnterChat(group.id);
            }
        });
        groupVoipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // ClickThrottle drops repeated taps; the member chooser opens only after
                // prepareCall reports done.
                if (ClickThrottle.of(GroupInfo.class).isAllowed()) {
                    VoiceUtils.prepareCall(context, new VoiceUtils.DoneCallback() {
                        @Override
                        public void onDone() {
                            InCallPresenter.getInstance().openMemberChooser(group.id, 6);
                        }
                    });
                }
            }
        });
        groupAnnouncementContaioner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupInfo.this, GroupAnnDetail.class);
                intent.putExtra("type", 17);
                intent.putExtra("group_announce", group.bulletin == null ? "" : group.bulletin);
                intent.putExtra("bulletin_time", group.bulletinTime);
                intent.putExtra("group_id", group.id);
                // Managers may always edit; other members may unless the group is managed. The
                // introduction, in contrast, is editable by managers only.
                intent.putExtra("edit_group_name_enalbe", isManager || !group.isRestricted());
                GroupInfo.this.startActivityForResult(intent, 0);
            }
        });
        // Same action as the container click, because the text view takes its own clicks once it
        // has a listener.
        groupAnnouncement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupInfo.this, GroupAnnDetail.class);
                intent.putExtra("type", 17);
                intent.putExtra("group_announce", group.bulletin == null ? "" : group.bulletin);
                intent.putExtra("bulletin_time", group.bulletinTime);
                intent.putExtra("group_id", group.id);
                intent.putExtra("edit_group_name_enalbe", isManager || !group.isRestricted());
                GroupInfo.this.startActivityForResult(intent, 0);
            }
        });
        // Opens a link on a quick tap. On ACTION_UP within 300 ms of ACTION_DOWN, the touch point
        // is moved into text coordinates (minus padding, plus scroll), mapped to a line and
        // offset, and the first LinkSpan there is clicked, which consumes the event. Slower
        // touches, plain text and taps that miss a link return false, so the click and long-click
        // listeners still run.
        groupAnnouncement.setOnTouchListener(new View.OnTouchListener() {
            long startTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    startTime = System.currentTimeMillis();
                }
                TextView widget = (TextView) v;
                CharSequence text = widget.getText();
                if (text instanceof SpannedString) {
                    if (action == MotionEvent.ACTION_UP) {
                        long currentCli = System.currentTimeMillis();
                        if (currentCli - startTime > 300) {
                            return false;
                        }
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();
                        x += widget.getScrollX();
                        y += widget.getScrollY();
                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);
                        LinkSpan[] link = ((SpannedString) text).getSpans(off, off, LinkSpan.class);
                        if (link.length != 0) {
                            link[0].onClick(widget);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Offers to copy the raw bulletin. Returning false leaves the long press unconsumed, so
        // the view's normal handling continues.
        groupAnnouncement.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogManager.getInstance().showCopyDialog(GroupInfo.this, getResources().getString(R.string.group_announcement), group.bulletin);
                return false;
            }
        });
        // Opens the same detail screen as the announcement, with type 18 and the description. Only
        // managers may edit it.
        groupIntroductionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupInfo.this, GroupAnnDetail.class);
                intent.putExtra("type", 18);
                intent.putExtra("group_announce", group.desc == null ? "" : group.desc);
                intent.putExtra("group_id", group.id);
                intent.putExtra("edit_group_name_enalbe", isManager);
                GroupInfo.this.startActivityForResult(intent, 0);
            }
        });
        // Opens the name editor (type 16) with the name and remark, with null replaced by empty;
        // editing follows the same rule as the announcement.
        groupNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupInfo.this, PersonalDataEdit.class);
                intent.putExtra("type", 16);
                intent.putExtra("group_name", group.name == null ? "" : group.name);
                intent.putExtra("group_remark", group.remark == null ? "" : group.remark);
                intent.putExtra("edit_group_name_enalbe", isManager || !group.isRestricted());
                intent.putExtra("group_id", group.id);
                GroupInfo.this.startActivityForResult(intent, 0);
            }
        });
        groupCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own card editor: at most 20 characters, empty allowed, and a timeout of 5000 ms;
                // the finished value is sent through GroupMemberLogic.updateGroupCard.
                PersonalDataEdit.PersonEditEntity entity = new PersonalDataEdit.PersonEditEntity();
                entity.setImid(group.id).setTitleRes(R.string.my_group_card).
                        setHintRes(R.string.my_group_card).setDefaultValue(myCardName).
                        setMaxLength(20).setAllowEmpty(true).setTimeout(5000L).
                        setOnEditFinishListener(new PersonalDataEdit.OnEditFinishListener() {
                            @Override
                            public void onEditFinished(final PersonalDataEdit editor, String value) {
                                GroupMemberLogic.getInstance().updateGroupCard(group.id, value);
                            }
                        });
                PersonalDataEdit.startInfoEditor(GroupInfo.this, entity);
            }
        });

        // There are two paths. With isChange true (the row was tapped), a list of schemes opens
        // with the current one preselected. With false (the switch was flipped), scheme 2 is
        // requested for on and 1 for off. No list opens for group id 0 or scheme 0.
        groupSetSchemeHelper.setSchemeListener(new SchemeSwitchListener() {
            @Override
            public void onSchemeSwitch(Switch compoundButton, boolean isChange, boolean newState) {
                int nextState;
                if (newState) {
                    nextState = 2;
                } else {
                    nextState = 1;
                }
                if (isChange) {
                    if (mSchmeDialog != null) {
                        mSchmeDialog.dismiss();
                    }
                    if (group.id == 0 || group.scheme == 0) {
                        return;
                    }
                    int state;
                    // Maps the current scheme to a 1-based row, then nState = row - 1: schemes 2
                    // and 4 give row 0, 5 gives row 1, and 3 gives row 2. Any other scheme gives
                    // -1, so no row is preselected.
                    switch (group.scheme) {
                        case 2:
                        case 4:
                            state = 1;
                            break;
                        case 3:
                            state = 3;
                            break;
                        case 5:
                            state = 2;
                            break;
                        default:
                            state = 0;
                    }
                    int nState = -1;
                    if (state >= 0) {
                        nState = state - 1;
                    }
                    mSchmeDialog = DialogManager.getInstance().showListDialog(GroupInfo.this,
                            getString(R.string.msg_scheme_setting_title_general),
                            new SingleChoiceAdapter(GroupInfo.this, R.array.group_scheme_strs2,
                                    nState),
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                        View        view, int position, long id) {
                                    int nextState = 1;
                                    // Rows map back to schemes as 0 to 4, 1 to 5 and 2 to 3, the
                                    // reverse of the mapping above. Choosing the current scheme
                                    // only closes the dialog; any other choice first sends the
                                    // request.
                                    switch (position) {
                                        case 0:
                                            nextState = 4;
                                            break;
                                        case 1:
                                            nextState = 5;
                                            break;
                                        case 2:
                                            nextState = 3;
                                            break;
                                        default:
                                            break;

                                    }

                                    if (group.scheme == nextState) {
                                        if (mSchmeDialog.isShowing()) {
                                            mSchmeDialog.dismiss();
                                        }

                                    } else {
                                        GroupLogic.getInstance()
                                                .requestSetGroupScheme(group.id, group.type,
                                                        nextState);

                                        if (mSchmeDialog.isShowing()) {
                                            mSchmeDialog.dismiss();
                                        }

                                    }
                                }
                            }, null);

                } else {
                    GroupLogic.getInstance().requestSetGroupScheme(group.id,
                            group.type, nextState);
                }
            }
        });

        tvGroupId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same test as initGroupId, so a real id opens the QR page through the
                // icon's listener, while a masked one shows a toast.
                if (group.aliasId > 0 || (group.type == 2 && group.id > 0)) {
                    groupQrIcon.callOnClick();
                } else {
                    ToastUtil.showToast(R.string.group_info_group_id_hide);
                }
            }
        });

        groupQrIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfo.this, QrCodeGen.class);
                intent.putExtra("type", group.type);
                intent.putExtra("imid", gid);
                startActivity(intent);
            }
        });
        mTopConversationSetting.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes that equal mIsTop, which covers the programmatic setChecked calls
                // made after mIsTop is updated. The listener is paused while the pin task starts,
                // and the task receives the stored mIsTop.
                if ((isChecked && mIsTop == 1) || (!isChecked && mIsTop == 0)) {
                    return;
                }
                mTopConversationSetting.pauseListener();
                ChatTopStatus topStatus = new ChatTopStatus(gid, group.type);
                topStatus.setIsTop(mIsTop);
                MessageTopLogic.getInstance().startTopTask(topStatus);
                mTopConversationSetting.resumeListener();
            }
        });
        followSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Following is kept as an un-follow list: checking removes the id from it and
                // unchecking adds it back, choosing the group or topic list by type 2.
                if (isChecked) {
                    FollowManager.getInstance().removeFromList(group.type == 2 ? Command.ListType.UN_FOLLOW_GROUP : Command.ListType.UN_FOLLOW_TOPIC, group.id);
                } else {
                    FollowManager.getInstance().addToList(group.type == 2 ? Command.ListType.UN_FOLLOW_GROUP : Command.ListType.UN_FOLLOW_TOPIC, group.id);
                }
            }
        });

        groupManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.startActivity(GroupInfo.this, GroupInfoManager.class, "chat_intent_chatId", gid);
            }
        });
        groupQuitLaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms through groupQuitDialog; the actual quit happens only from the dialog's
                // left button.
                if (group == null) {
                    ToastUtil.showToast(R.string.group_info_null);
                    return;
                }
                LogUtil.i(TAG, "buttonGroupQuit退出群");
                groupQuitDialog();
            }
        });
        groupJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.startJoinGroup(GroupInfo.this, group.getDisplayName(), group.id);
            }
        });
    }

    public void buttonGroupQuit(View view) {
        // Refuses with a toast when there is no group or the current account equals group.baseId,
        // the owner id that the owner-change event writes.
        if (group == null || AccountManager.getInstance().getCurrentImid() == group.baseId) {
            ToastUtil.showToast(R.string.group_info_null);
            return;
        }
        LogUtil.i(TAG, "buttonGroupQuit退出群");
        groupQuitDialog();
    }

    void groupQuitDialog() {
        // The left button starts the quit through GroupQuitLogic; the right one only returns. The
        // result arrives as the quit success or failure event in handleMessage.
        DialogManager.getInstance().showQuitGroupDialog(new DialogManager.DialogCallback() {
            @Override
            public boolean rightLogic() {
                return true;
            }

            @Override
            public boolean leftLogic() {
                GroupQuitLogic.getInstance().quitGroup(group.id);
                return true;
            }
        });
    }

    /**
     * Called through listener by the verify-code dialog that handleMessage opens for a pending
     * quit; it resends the quit request together with the entered code.
     */
    @Override
    public void onVerification(String code, int operaType) {
        GroupQuitLogic.getInstance().sendQuitGroupRequest(group.id, code);
    }

    /**
     * Builds a vcard share of this group. The title is the display name, or the vcard string when
     * that is empty. Avatar parts are copied only when getAvatarParts returns an array, whose
     * first two entries are read. The content type follows type 2 or not, and param carries the id
     * only when it is positive.
     */
    void share() {
        if (group == null) {
            return;
        }
        ShareContent shareContent = new ShareContent();
        shareContent.setSource("android");
        String msg = group.getDisplayName();
        shareContent.setTitle((msg == null || msg.length() == 0) ? getString(R.string.vcard) : msg);
        shareContent.setContentId(group.id + "");
        String[] head = group.getAvatarParts();
        if (head != null) {
            shareContent.setAvatarPart1(head[0]);
            shareContent.setAvatarPart2(head[1]);
        }
        shareContent.setUrl("www.baidu.com");
        shareContent.setContentType(group.type == 2 ? ContentType.VCARDGROUP : ContentType.VCARDTOPIC);
        shareContent.vCard = true;
        if (group.id > 0) {
            shareContent.param = "" + group.id;
        }
        shareContent.fromPage = isFrom;
        ShareLogic.getInstance().selectSendTarget(this, shareContent, shareSuccessHandler, null, false);
    }


    //--------------------------------删除消息列表---------------------

    /**
     * 从消息列表里删除该会话
     */
    void deleteConvForSure() {
        // A confirm dialog whose right button shows a loading dialog and clears the conversation;
        // tapping outside the dialog cannot dismiss it.
        final Resources r = context.getResources();
        String clearMsg = r.getString(R.string.conv_delete_dialog_hint);
        String ok = r.getString(R.string.ok);
        String cancel = r.getString(R.string.cancel);
        String title = r.getString(R.string.title_dialog_title);
        Dialog dialog = DialogManager.getInstance().showConfirmDialog(context, title, clearMsg, cancel, ok, new DialogManager.DialogCallback() {
            @Override
            public boolean leftLogic() {
                return true;
            }

            @Override
            public boolean rightLogic() {
                LoadingDialogUtil.show(context, r.getString(R.string.deleteing));
                MessageLogic.getInstance().clearConversation(group.type, group.id);
                return true;
            }
        });
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected Handler initHandler() {
        return groupInfoHandler;
    }

    /**
     * Weak reference again, so events that arrive after the page is gone are dropped instead of
     * keeping it in memory.
     */
    private static class InfoHandler extends Handler {
        final WeakReference<GroupInfo> activityRef;

        InfoHandler(GroupInfo activity) {
            activityRef = new WeakReference<GroupInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupInfo service = activityRef.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Dispatches UI events by code. Most group-specific events act only when the id taken from
     * UIEvent.getFriendId or from the bundle matches gid or group.id.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 4121: { //群成员更新
                // arg1 1: no member was fetched (answer 220, or every member already known). The
                // grid's reload asks for the members again, so it reloads on that only for
                // initMemberData's own request, whose answer may have stored new members.
                if (msg.arg1 != 1 || isGettingMember) {
                    isGettingMember = false;
                    initMemberAdapter();
                }
                break;
            }
            // Re-applies the stored scheme when the controller exists, updating both the scheme
            // row and the pin row.
            case 4161: { //群消息提醒设置变更
                if (groupSetSchemeHelper != null && group != null) {
                    setScheme(group.scheme);
                }
                break;
            }
            case 4105: { //退出群成功
                ToastUtil.showToast(R.string.group_info_quit_success);
                // A page opened from AddGroupAdvanced closes on any quit success; otherwise it
                // closes only when the event's id is positive and equals gid.
                if (!StringUtils2.isNotEmpty(isFrom) || !isFrom.equals("com.baidu.hi.activities.AddGroupAdvanced")) {
                    long gId = UIEvent.getInstance().getFriendId(msg);
                    if (gId > 0 && gId == gid) {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            }
            case 4112: { //退出群失败
                ToastUtil.showToast(R.string.group_info_quit_faile);
                break;
            }
            case 99: { //群被移除
                if (UIEvent.getInstance().getFriendId(msg) == group.id) {
                    ToastUtil.showToast(R.string.chat_group_removed);
                    finish();
                }
                break;
            }
            case 0: { //登录成功
                // After login, both the group info and its members are requested again using the
                // stored lastUpdateId.
                GroupLogic.getInstance().requestGroupInfo("GroupInfo::loginSuccess", gid);
                GroupMemberLogic.getInstance().requestGroupMembers(group.id, 0, group.lastUpdateId);
                break;
            }
            case 4113: { //群信息刷新
                // isNeedGetMember is taken from the bundle before the id check and is false when
                // there is no bundle or key. Only a positive id matching gid reloads the group
                // from GroupLogic and then re-runs the local load with the group marked as
                // changed.
                long gId = UIEvent.getInstance().getFriendId(msg);
                Bundle bundle = msg.getData();
                isNeedGetMember = (bundle != null) && bundle.getBoolean("need_refresh_member", false);
                if (gId > 0 && gId == gid) {
                    Group group1 = GroupLogic.getInstance().findGroup(gId);
                    if (group1 != null) {
                        LogUtil.d(TAG, "UIEventCode.GROUP_INFO_REFRESH \n" + group1.toString());
                        group = group1;
                        initParamT(context, true);
                    }
                }
                break;
            }
            case 4114: { //更新
                // Keeps the members as they are: the flag is cleared before the reload, so
                // initShow won't request them again.
                isNeedGetMember = false;
                initParamT(context, false);
                break;
            }
            case 66041: { //网络错误
                ToastUtil.showToast(R.string.alert_network_error);
                break;
            }
            case 4128: { //验证码错误
                ToastUtil.showToast(R.string.dialog_verifycode_lasttime_error);
                break;
            }
            case 18: { //弹出验证码
                String snLogin = (String) msg.obj;
                // Only the captcha for the pending quit request, matched by its verify token, is
                // shown. Its image is read from a fixed file path.
                if (GroupQuitLogic.lastResponse != null && GroupQuitLogic.lastResponse.verifyToken.equals(snLogin)) {
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.yunduo/v_code.jpg");
                    DialogManager.getInstance().showVerifyCodeDialog(bitmap, context, listener, VerifyCodeType.VerifyCodeQuitGroup);
                }
                break;
            }
            case 12410: { //刷新我的群名片
                // Reloads the own card name and redraws the member grid.
                setMyGroupCard();
                initMemberAdapter();
                break;
            }
            case 16408: { //退出当前Activity
                // Closes only when arg1 names the group load type.
                if (msg.arg1 == LOAD_GROUP_FROM_LOCAL) {
                    finish();
                }
                break;
            }
            case 16409: { //当前群不可用时关闭页面
                if (UIEvent.getInstance().getFriendId(msg) == gid) {
                    finish();
                }
                break;
            }
            case 66045: { //群主变更
                // The local gid shadows the field here. Only an event for this group with positive
                // ids updates baseId and reloads, which also refreshes the manager and owner flags
                // in loadData.
                if (msg.getData() != null) {
                    long gid = msg.getData().getLong("gid", -1);
                    long ownerid = msg.getData().getLong("ownerid", -1);
                    if (gid > 0 && ownerid > 0 && gid == group.id) {
                        group.baseId = ownerid;
                        initParamT(context, false);
                    }
                }
                break;
            }
            case 131091: { //置顶状态更新
                // Only a status for this chat applies; mIsTop is updated before the switch so that
                // the switch listener sees no change.
                ChatTopStatus topStatus = (ChatTopStatus) msg.obj;
                if (topStatus == null) {
                    break;
                }
                if (topStatus.getChatId() == gid) {
                    mIsTop = topStatus.getIsTop();
                    if (topStatus.getIsTop() == 1) {
                        mTopConversationSetting.setChecked(true);
                    } else {
                        mTopConversationSetting.setChecked(false);
                    }
                }
                break;
            }
            case 10497: { //关注状态更新
                if (this.group == null) {
                    break;
                }
                // msg.obj must be a non-null Long. An id of 0 refreshes the switch just as a
                // matching id does.
                long fGroupId = (long) msg.obj;
                if (fGroupId == 0 || fGroupId == group.id) {
                    boolean isFollow = (group.type == 2 ? FollowManager.getInstance().isGroupFollowed(group.id) : FollowManager.getInstance().isTopicFollowed(group.id));
                    followSwitch.setChecked(isFollow);
                }
                break;
            }
            case 131124: { //群应用详情刷新
                // Only this group's app refresh rebinds the grid, which re-reads the topics badge.
                Bundle bundle = msg.getData();
                if(bundle != null) {
                    long gid = bundle.getLong("group_id");
                    if(gid == this.gid && operateListAdapter != null) {
                        operateListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Grid adapter over the icon and label pairs. It keeps the list passed at creation, and
     * setData clears and refills that same list. It is an inner class because bindItem reads the
     * activity's gid for the badge.
     */
    class OperateListAdapter extends RecyclerView.Adapter<OperateListAdapter.OperateViewHolder> {

        private final List<List<Integer>> items;
        final Context context;
        private final ItemClickListener<List<Integer>> itemEvent;

        OperateListAdapter(Context context, List<List<Integer>> list, ItemClickListener<List<Integer>> click) {
            this.context = context;
            items = list;
            itemEvent = click;
        }

        @NonNull
        @Override
        public OperateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_operate_item, parent, false);
            return new OperateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OperateViewHolder holder, int position) {
            holder.bindItem(items.get(position), position, itemEvent);
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        void setData(List<List<Integer>> list) {
            items.clear();
            items.addAll(list);
        }

        class OperateViewHolder extends RecyclerView.ViewHolder {

            private final ImageView iconView;
            private final TextView nameView;
            private final TextView unreadView;

            OperateViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.group_operate_icon);
                nameView = (TextView) itemView.findViewById(R.id.group_operate_name);
                unreadView = (TextView) itemView.findViewById(R.id.tv_groupapp_unread_count);
            }

            @SuppressLint("SetTextI18n")
            void bindItem(final List<Integer> operate, final int position, final ItemClickListener listener) {
                Drawable drawable = context.getResources().getDrawable(operate.get(0));
                iconView.setImageDrawable(drawable);
                nameView.setText(operate.get(1));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(position, operate);
                    }
                });
                if(context.getString(operate.get(1)).equals(context.getString(R.string.group_info_operate_topics))) {
                    int count = GroupAppManager.getInstance().getUnreadCount(gid);
                    if(count > 0) {
                        unreadView.setVisibility(View.VISIBLE);
                        if(count > 99) {
                            unreadView.setText("99+");
                        } else {
                            unreadView.setText(count + "");
                        }
                    } else {
                        unreadView.setVisibility(View.GONE);
                    }
                } else {
                    unreadView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Requests the cards with the group's contactsVersion; the result arrives in onSuccess on this
     * page.
     */
    void getGroupCards() {
        if (group != null)
            GroupCardManager.getInstance().requestCards(group.id, group.contactsVersion, this);
    }

    /**
     * Stops at the first card that belongs to the current account and has a non-empty name,
     * showing the card row with that name. Without a match the text keeps what loadFinish set.
     */
    void refreshGroupCard(List<GroupCard> cards) {
        for (GroupCard card : cards) {
            if (card.uid == AccountManager.getInstance().getCurrentImid() && StringUtils2.isNotEmpty(card.name)) {
                groupCardLayout.setVisibility(View.VISIBLE);
                groupCard.setText(card.name);
                break;
            }
        }
    }


    /**
     * Creates the five-column member grid adapter once. Later calls hand it the current group
     * object, which a refresh may have replaced, before refreshing. A tap opens the member's
     * profile by orderTag.
     */
    void initMemberAdapter() {

        if (memberAdapter == null) {
            memberAdapter = new GroupMemberAdapter2(this, group, new ItemClickListener<GroupMember>() {
                @Override
                public void onItemClick(int position, GroupMember v) {
                    GroupMemberLogic.getInstance().openMemberProfile(GroupInfo.this, v.orderTag);
                }

                @Override
                public void onItemLongClick(int position, GroupMember object) {

                }
            });
            memberAdapter.refresh();
            GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
            groupMemberRecycleview.setLayoutManager(layoutManager);
            groupMemberRecycleview.setAdapter(memberAdapter);
        } else {
            memberAdapter.setGroup(group);
            memberAdapter.refresh();
        }

    }

    /**
     * Owns the no-disturb switch and the scheme row below it. isCheckByClick is set by any touch
     * on the switch and cleared in show, so only user-driven flips reach schemeListener or scroll
     * the page, while setChecked calls made by setScheme pass silently.
     */
    static class SchemeController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final RelativeLayout schemeLayout;
        private final Switch noDisturbSwitch;
        private final ImageView schemeIcon;
        private final TextView schemeTitle;
        private final TextView schemeValueText;
        private int scheme;
        private SchemeSwitchListener schemeListener;
        private final Animation fadeInAnim;
        private final Animation fadeOutAnim;

        boolean isCheckByClick = false;
        final ScrollView schemeScrollView;

        SchemeController(Activity activity, int scrollViewId) {
            schemeLayout = (RelativeLayout) activity.findViewById(R.id.group_scheme_layout);
            noDisturbSwitch = (Switch) activity.findViewById(R.id.switch_no_disturb);
            fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            noDisturbSwitch.setOnCheckedChangeListener(this);
            noDisturbSwitch.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isCheckByClick = true;
                    return false;
                }
            });
            schemeIcon = (ImageView) activity.findViewById(R.id.group_scheme_icon);
            schemeTitle = (TextView) activity.findViewById(R.id.group_scheme_title);

            schemeLayout.setOnClickListener(this);
            schemeScrollView = (ScrollView) activity.findViewById(scrollViewId);
            schemeValueText = (TextView) activity.findViewById(R.id.group_scheme_value);
        }

        /**
         * A scheme of 0 or below hides the row without storing it. Scheme 1 unchecks the switch
         * and hides the row; any other value checks it and shows the row. The tip text is chosen
         * per scheme: 2 and 4 share one, 3 and 5 each have their own, and unknown values use the
         * scheme-1 tip.
         */
        void setScheme(int scheme) {
            if (scheme <= 0) {
                show(false);
            } else {
                this.scheme = scheme;
                if (this.scheme == 1) { //值为1， 不显示
                    noDisturbSwitch.setChecked(false);
                    show(false);
                } else {
                    noDisturbSwitch.setChecked(true);
                    show(true);
                }
                switch (scheme) {
                    case 1:
                        schemeValueText.setText(R.string.msg_scheme_enable_tip);
                        break;
                    case 2:
                    case 4:
                        schemeValueText.setText(R.string.msg_scheme_shownum_tip);
                        break;
                    case 3:
                        schemeValueText.setText(R.string.msg_scheme_disable_tip);
                        break;
                    case 5:
                        schemeValueText.setText(R.string.msg_scheme_assistant_tip);
                        break;
                    default:
                        schemeValueText.setText(R.string.msg_scheme_enable_tip);
                }

            }

        }

        void setSchemeListener(SchemeSwitchListener listener) {
            schemeListener = listener;
        }

        /**
         * Fades the row in or out. When the row appears after a user touch, the scroll to the
         * bottom is posted so it runs after layout and brings the new row into view.
         * isCheckByClick is cleared in both cases.
         */
        private void show(boolean show) {
            if (show) {
                schemeLayout.startAnimation(fadeInAnim);
                schemeLayout.setVisibility(View.VISIBLE);
                //由点击触发时滑至底部
                if (schemeScrollView != null && isCheckByClick) {
                    schemeScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            schemeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            } else {
                schemeLayout.startAnimation(fadeOutAnim);
                schemeLayout.setVisibility(View.GONE);
            }
            isCheckByClick = false;
        }

        /**
         * A tap on the scheme row asks the listener to open the scheme list (isChange true).
         */
        @Override
        public void onClick(View v) {
            if (v.equals(schemeLayout)) {
                if (schemeListener != null) {
                    schemeListener.onSchemeSwitch(noDisturbSwitch, true, true);
                }
            }
        }

        /**
         * A user flip while offline is reverted to match the stored scheme (checked unless it is
         * 1) and the flag is cleared, so nothing is sent. Otherwise the switch listener is paused
         * while schemeListener runs, so any setChecked it causes doesn't re-enter.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isCheckByClick && !NetworkUtil.isConnected()) {
                noDisturbSwitch.setChecked(scheme != 1);
                isCheckByClick = false;
                return;
            }
            noDisturbSwitch.pauseListener();
            if (schemeListener != null && isCheckByClick) {
                schemeListener.onSchemeSwitch(noDisturbSwitch, false, isChecked);
            }
            noDisturbSwitch.resumeListener();
        }
    }

    /**
     * Filled by loadData. isManager decides the editing rights passed to the editors and whether
     * the manager row is shown; myCardName is the text of the card row.
     */
    static boolean isManager;
    static String myCardName;

    /**
     * isChange true means the scheme row was tapped and a list should open; false means the switch
     * was flipped to newState.
     */
    interface SchemeSwitchListener {
        void onSchemeSwitch(Switch compoundButton, boolean isChange, boolean newState);
    }

}
