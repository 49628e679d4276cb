/*
 * Shows a group the current user has not joined and lets them start joining it. initParam reads
 * the Group parcelled into the intent extras, draws it with refreshView, and asks GroupLogic for
 * fresh data on that id. The handler's 4113 branch then reads GroupLogic's cache for the same id.
 * It either redraws with the cached copy or, once the cached group says the user has joined,
 * closes this page and opens GroupInfo. Event 99 for the same id closes the page with a toast, and
 * buttonGroupJoin starts the join flow.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

public class GroupUnjoinedInfo extends BaseActivity{
    private static final String TAG = "GroupUnjoinedInfo";

    private Button backButton;//返回按钮
    private TextView groupName;//群名称
    private TextView groupId;//群ID
    private SimpleDraweeView groupIcon;//群头像
    private TextView groupIntroduction;//群介绍

    /**
     * Both are built lazily on the first refreshView of a corporate group and then reused on every
     * later refresh, so the icon is decoded and sized once.
     */
    private ImageSpan nameCorpSpan;
    private BitmapDrawable groupNameDrawable;

    /**
     * 群组信息
     */
    Group group;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // 沉浸
        setCustomizeNaviBar(R.id.navibar_layout);
        setCustomizeColor(R.color.s_37, true);
        super.onPostCreate(savedInstanceState);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // group is only assigned in initParam, setGroup and the handler. If it is still null here,
        // the page closes.
        if (group == null) {
            finish();
        }
    }

    /**
     * 设置头像
     */
    private void setHeaderImage(final long groupId, final int type, final String path, final String groupName, SimpleDraweeView defaultImageView) {
        // The avatar is decoded at a square size, with the hw_2 dimension used for both width and
        // height.
        String avatarPath = Group.normalizeAvatarPath(path);

        int avatarSize = getResources().getDimensionPixelSize(R.dimen.hw_2);

        ResizeOptions resizeOption = new ResizeOptions(avatarSize, avatarSize);

        // Type 2 goes through the group loader, which also takes the display name. Every other
        // type goes through the topic loader. refreshView uses the same type 2 test to decide when
        // the raw id may be shown.
        if (type == 2) {
            ImageLoader.getInstance().loadGroupAvatarWithSize(avatarPath, groupName, groupId, resizeOption, defaultImageView);
        } else {
            ImageLoader.getInstance().loadTopicAvatarWithSize(avatarPath, groupId, resizeOption, defaultImageView);
        }
        // The white border is only added when the drawee hierarchy already has rounding params;
        // with none, the avatar is drawn without a border.
        RoundingParams roundingParams = defaultImageView.getHierarchy().getRoundingParams();
        if (roundingParams != null) {
            roundingParams.setBorder(Color.WHITE,
                    getResources().getDimension(R.dimen.px_3));
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.group_info_layout_main_unjoined;
    }

    @Override
    protected void initView(Context context) {
        backButton = (Button) findViewById(R.id.back_btn);
        groupName = (TextView) findViewById(R.id.group_name);
        groupId = (TextView) findViewById(R.id.group_id);
        groupIcon = (SimpleDraweeView) findViewById(R.id.group_icon);
        groupIntroduction = (TextView) findViewById(R.id.group_introduction);
        View groupInfoContent = findViewById(R.id.group_info_unjoined_container);
        // The top padding equals the status bar height, so the content starts below the bar that
        // onPostCreate draws over.
        groupInfoContent.setPadding(0, StatusBarUtil.getStatusBarHeight(context), 0, 0);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        // Each of the three early exits finishes the page before group is used. A missing intent,
        // missing extras or missing parcel therefore never reaches refreshView.
        if (intent == null) {
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        group = extras.getParcelable("chat_intent_group_entity");
        if (group == null) {
            finish();
            return;
        }
        refreshView();
        // Fresh data is requested only after the parcelled copy is drawn, so the page shows
        // something right away and is redrawn if a newer cached copy arrives.
        GroupLogic.getInstance().requestGroupInfoById(group.id);
    }
    /**
     * 刷新页面
     */
    @SuppressLint("RtlHardcoded")
    void refreshView() {
        setHeaderImage(group.id, group.type, group.head, group.getDisplayName(), groupIcon);
        String gName=group.getDisplayName();
        // Corporate groups get a flag icon after the name. A placeholder ")" is appended and
        // replaced on screen by the image span, so "Team" becomes "Team)" with the last character
        // drawn as the icon.
        if(group.corpId > 0){
            if(groupNameDrawable == null){
                groupNameDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.e_flag_icon);
                // The bounds are widened by 5 dp beyond the bitmap's own width. With horizontal
                // centre gravity, the icon sits in the middle of that wider box.
                groupNameDrawable.setBounds(0, 0, groupNameDrawable.getIntrinsicWidth() + ToastUtil.dip2px(5), groupNameDrawable.getIntrinsicHeight());
                groupNameDrawable.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            if(nameCorpSpan == null){
                nameCorpSpan = new ImageSpan(groupNameDrawable, ImageSpan.ALIGN_BASELINE);
            }
            SpannableString span = new SpannableString(gName + ")");
            // The span covers only the appended character, from length-1 to length, and is
            // exclusive on both ends, so the name itself keeps its plain style.
            span.setSpan(nameCorpSpan, span.length() - 1, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            groupName.setText(span);
        }else{
            groupName.setText(gName);
        }

        // An alias id is preferred. The internal id is shown only for type 2 groups, and otherwise
        // the row is hidden. Example: aliasId 0, type 2, id 123 shows 123; aliasId 0, type 1 hides
        // the row.
        if(group.aliasId > 0L){
            groupId.setVisibility(View.VISIBLE);
            groupId.setText(getString(R.string.group_id, group.aliasId));
        }else if(group.type == 2 && group.id > 0L){
            groupId.setVisibility(View.VISIBLE);
            groupId.setText(getString(R.string.group_id, group.id));
        }else{
            groupId.setVisibility(View.GONE);
        }
        // 设置讨论组群介绍
        if(StringUtils2.isNotEmpty(group.desc)) {
            groupIntroduction.setText(group.desc);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW , R.id.group_introduction_title);
            params.setMargins(0, ToastUtil.dip2px(12),ToastUtil.dip2px(12),0);
            groupIntroduction.setLayoutParams(params);
            groupIntroduction.setGravity(Gravity.LEFT);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF , R.id.group_introduction_title);
            params.addRule(RelativeLayout.LEFT_OF, R.id.ic_group_introduction);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.leftMargin = ToastUtil.dip2px(8);
            params.rightMargin = ToastUtil.dip2px(8);
            groupIntroduction.setLayoutParams(params);
            groupIntroduction.setGravity(Gravity.END);
        }
    }
    @SuppressLint("HandlerLeak")
    private final Handler groupInfoHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 4113: {
                    // Only events carrying a valid id (not -1) that matches the shown group are
                    // acted on; events for other chats pass through untouched.
                    long chatId = UIEvent.getInstance().getFriendId(msg);
                    if(chatId != -1 && group != null && chatId== group.id) {
                        Group cacheGroup = GroupLogic.getInstance().getGroupCache(chatId);
                        if(cacheGroup != null) {
                            if(cacheGroup.flagM == 1){//1为已加入群
                                // The page is closed first and the joined-group page is opened
                                // with the same id. The user lands on GroupInfo instead of this
                                // screen.
                                finish();
                                IntentUtil.startActivity(GroupUnjoinedInfo.this, GroupInfo.class, "chat_intent_chatId", group.id);
                            }else{
                                // The cached copy replaces the parcelled one, so later joins and
                                // redraws use the newer fields.
                                group=cacheGroup;
                                refreshView();
                            }
                        }
                    }
                    break;
                }
                case 99:{
                    // Event 99 for this group's id means it was removed: the user is told and the
                    // page closes.
                    if (UIEvent.getInstance().getFriendId(msg) == group.id) {
                        ToastUtil.showToast(R.string.chat_group_removed);
                        finish();
                    }
                    break;
                }
            }
        }
    };
    @Override
    protected Handler initHandler() {
        // The handler returned here is the one whose 4113 and 99 cases are defined above.
        return groupInfoHandler;
    }

    @Override
    protected void initListener(Context context) {
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // A right fling closes the page just as the back button does; other directions are
        // ignored.
        if(direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * 加入群
     */
    public void buttonGroupJoin(View v) {
        // Joining needs a loaded group whose baseId differs from the current user's imid. If the
        // two ids are equal, the same group_info_null toast is shown as for a missing group.
        if (group != null && AccountManager.getInstance().getCurrentImid() != group.baseId) {
            LogUtil.i(TAG, "GroupUnjoinedInfo加入群");
            IntentUtil.startJoinGroup(this, group.getDisplayName(), group.id);
        } else {
            ToastUtil.showToast(R.string.group_info_null);
        }
    }
    /**
     * @return the group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(Group group) {
        // Setting the group does not redraw the page; refreshView must be called for the views to
        // show it.
        this.group = group;
    }

}
