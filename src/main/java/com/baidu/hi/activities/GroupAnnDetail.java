/*
 * Shows one group's announcement or introduction and sets which add, edit and no-permission views
 * are visible. Intent extras seed the content, group id, type, bulletin time and edit permission,
 * and initParam then draws the screen through initShow. initShow is the one place that turns the
 * fields content, canEdit, editType and bulletinTime into view visibility. Group-update messages
 * for this group reload those fields from GroupLogic and redraw, and a removal message for it
 * closes the screen. The forward button opens PersonalDataEdit with the same extra keys.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;

/**
 * @ClassName: GroupAnnDetail
 * @Function: 群公告和群介绍详情
 */
public class GroupAnnDetail extends BaseActivity {

    private LinearLayout noContentContainer;
    private TextView noContentTips;
    private TextView noPermissionNoContentTv;

    private RelativeLayout hasContentContainer;
    private TextView timeTv;

    private TextView noPermissionTv;

    private NaviBar naviBar;
    private TextView contentTv;
    private Button addContent;

    private String content;
    private long gid;
    private int editType;
    private long bulletinTime;

    private boolean canEdit;

    private String permissionTips;

    /**
     * initHandler returns this one instance, so messages sent to the activity's handler reach
     * handleMessage below.
     */
    private final DetailHandler myHandler = new DetailHandler(this);

    /**
     * Holds the activity only weakly, so a message that arrives after the activity has been
     * collected is dropped instead of keeping it alive.
     */
    static class DetailHandler extends Handler {
        private final WeakReference<GroupAnnDetail> detailRef;

        DetailHandler(final GroupAnnDetail detail) {
            detailRef = new WeakReference<>(detail);
        }

        @Override
        public void handleMessage(final Message msg) {
            GroupAnnDetail detail = detailRef.get();
            if (null != detail) {
                detail.handleMessage(msg);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return myHandler;
    }

    void handleMessage(Message message) {
        switch (message.what) {
            // 群资料更新
            case 4113:
                // The group id is read from the message, and updates for any other group are
                // ignored.
                long gidEdit = UIEvent.getInstance().getFriendId(message);
                if (gidEdit != gid) {
                    break;
                }

                Group group = GroupLogic.getInstance().getGroup(gidEdit);
                if (group != null) {
                    // Type 17 takes the bulletin text and its time, and type 18 takes the
                    // description. Any other type keeps the current content but still recomputes
                    // canEdit and redraws.
                    switch (editType) {
                        case 17:
                            content = group.bulletin;
                            bulletinTime = group.bulletinTime;
                            break;
                        case 18:
                            content = group.desc;
                            break;
                        default:
                            break;
                    }

                    // The extra passed in at start is replaced here: a group manager, or anyone in
                    // a group that is not restricted, may edit.
                    canEdit = GroupMemberLogic.getInstance().isMemberManager(gidEdit, AccountManager.getInstance().getCurrentImid()) || !group.isRestricted();
                    initShow();
                }

                break;
            // 关闭当前群的页面
            case 16409:
                long gidRemove = UIEvent.getInstance().getFriendId(message);
                if (gidRemove == gid) {
                    finish();
                }

                break;
            default:
                break;
        }
    }

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_ann_detail;
	}


    @Override
    protected void initView(Context context) {
        this.naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        this.hasContentContainer = (RelativeLayout) findViewById(R.id.annu_has_content);
        this.timeTv = (TextView) findViewById(R.id.annu_update_item);
        this.contentTv = (TextView) findViewById(R.id.annu_content);
        this.addContent = (Button) findViewById(R.id.add_content);
        this.noPermissionTv = (TextView) findViewById(R.id.annu_no_permisson);
        this.noContentContainer = (LinearLayout) findViewById(R.id.annu_no_content);
        this.noContentTips = (TextView) findViewById(R.id.no_content_tips);
        this.noPermissionNoContentTv = (TextView) findViewById(R.id.annu_no_content_no_permisson);
    }

    @Override
    protected void initParam(Context context) {
		// A missing type defaults to 17, the announcement.
		editType = getIntent().getIntExtra("type",
				17);
		content = getIntent().getStringExtra(
				"group_announce");
        gid = getIntent()
            .getLongExtra("group_id", 0);
        // A missing or zero time hides the update-date row, because initShow needs a value above
        // 0.
        bulletinTime = getIntent().getLongExtra("bulletin_time", 0);
        // A missing flag defaults to true, so editing is allowed unless the caller says otherwise.
        canEdit = getIntent().getBooleanExtra(
            "edit_group_name_enalbe", true);
        permissionTips = getString(R.string.group_bulletin_permisson);

        // Every type other than 17 gets the introduction title.
        String title = (editType == 17)
			   ? getString(R.string.group_announcement)
			   : getString(R.string.group_introduction);
        naviBar.setTitle(title);

        // Needs initView to have run first, since this uses naviBar and the other views it finds.
        initShow();

    }

    /**
     * Makes two independent choices: the permission controls from canEdit, and the content or
     * empty-hint area from content. Example: canEdit false and content "abc" hides the add button
     * and the forward button, shows both tip views, and shows hasContentContainer with the text.
     */
    private void initShow() {
        if (canEdit) {
            if (StringUtils2.isNotEmpty(content)) {
                naviBar.setForwardVisibility(View.VISIBLE);
                addContent.setVisibility(View.GONE);
            } else {
                //自己有权限，群内没有内容
                addContent.setVisibility(View.VISIBLE);
                naviBar.setForwardVisibility(View.GONE);
            }
            //自己有权限，群内很有内容
            noPermissionTv.setVisibility(View.GONE);
            noPermissionNoContentTv.setVisibility(View.GONE);
        } else {
            addContent.setVisibility(View.GONE);
            naviBar.setForwardVisibility(View.GONE);
            //自己没有权限，群内有内容
            noPermissionTv.setVisibility(View.VISIBLE);
            noPermissionTv.setText(permissionTips);
            //自己没有权限，群内没有内容
            noPermissionNoContentTv.setVisibility(View.VISIBLE);
            noPermissionNoContentTv.setText(permissionTips);
        }

        if (StringUtils2.isNotEmpty(content)) {
            hasContentContainer.setVisibility(View.VISIBLE);
            noContentContainer.setVisibility(View.GONE);
            // Only announcements are linkified and given LinkMovementMethod so their links can be
            // tapped. Introductions are set as plain text.
            if (editType == 17) {
                contentTv.setText(GroupLogic.getInstance().linkifyText(this, content));
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                contentTv.setText(content);
            }
        } else {
            hasContentContainer.setVisibility(View.GONE);
            noContentContainer.setVisibility(View.VISIBLE);
            String tips = (editType == 17)
                ? getString(R.string.group_member_announcement_hint)
                : getString(R.string.group_member_introduction_hint);
            noContentTips.setText(tips);
        }

        // Android群公告更新时间显示
        if (editType == 17 && bulletinTime > 0) {
            // The stored value is multiplied by 1000 before formatting. For example, 1700000000
            // becomes 1700000000000 and is shown as a year-month-day string.
            String date = DateUtil.formatTime(bulletinTime * 1000L, "yyyy-MM-dd");
            timeTv.setVisibility(View.VISIBLE);
            timeTv.setText(getString(R.string.group_bulletin_update, date));
            // The divider is shown and hidden together with the time row.
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
            timeTv.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }


    @Override
	protected void initListener(Context context) {
		this.naviBar.setForwardListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                editClick(view);
			}
		});
	}

    /**
     * Passes only 17 or 18 as the type, a null content as "", and the group id. The request code
     * is 0.
     */
    public void editClick(final View view) {
        Intent intent = new Intent(this,
            PersonalDataEdit.class);
        if (editType == 17) {
            intent.putExtra("type",
                17);
        } else {
            intent.putExtra("type",
                18);
        }
        intent.putExtra("group_announce",
            content == null ? "" : content);
        intent.putExtra("group_id",
            gid);
        // onActivityResult does not read content back. The displayed text changes only when
        // handleMessage receives a group update.
        startActivityForResult(intent, 0);
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Result code 0 is Activity.RESULT_CANCELED, and in that case the no-permission tips are
		// set again.
		if (resultCode == 0) {
			noPermissionTv.setText(permissionTips);
			noPermissionNoContentTv.setText(permissionTips);
		}
	}
}
