/*
 * Shows one group's admin settings and sends changes to GroupLogic. initParam reads the group id
 * from the intent and looks up the Group, and initShow copies its fields onto the switches and
 * rows. initShow touches the view fields, so initView must run first. Each listener in
 * initListener sends a request only when the new control state differs from the cached group
 * field. Events come back through GroupInfoManagerHandler into handleMessage, which either reloads
 * the group and redraws it, or closes the screen.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;

/**
 * 群聊管理
 *
 */
public class GroupInfoManager extends BaseActivity {

    private static final String TAG = "GroupInfoManager";
    /**
     * Chat id from the intent; handleMessage compares event ids against it so events for other
     * groups are ignored.
     */
    long gid;

    /**
     * Replaced in initParam by the lookup result, which can be null; initShow then leaves every
     * control at its layout default.
     */
    Group group = new Group();

    //管理控制开关
    private Switch manageControlSwitch;
    //@全部成员
    private Switch atAllSwitch;
    //使用邮件
    private ConstraintLayout userEmailLayout;
    private Switch useEmailSwitch;
    //加群设置
    private ConstraintLayout addMemberControl;
    /**
     * Shows one entry of the group_add_member_control array, set from flagU in initShow and from
     * the picked row in the list dialog.
     */
    TextView addMemberNowChoose;
    //搜索开关
    private Switch searchSwitch;
    //安静退开关
    Switch quitQuietSwitch;
    //水印开关(灰度范围内展示)
    private RelativeLayout watermarkRelativeLayout;
    private Switch watermarkSwitch;
    //转让群主
    private ConstraintLayout transferLayout;
    //解散群
    private RelativeLayout disbandLayout;

    /** 你已经不是群管理 */
    private static final int USER_NO_PERMISSION = 65794;

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity
     * reachable; initHandler returns this same instance.
     */
    final GroupInfoManagerHandler groupManagerHandler = new GroupInfoManagerHandler(this);


    @Override
    protected int getLayoutId() {
        return R.layout.group_info_manager_layout;
    }

    @Override
    protected void initView(Context context) {
        manageControlSwitch = findViewById(R.id.group_manage_control_switch);
        atAllSwitch = findViewById(R.id.group_at_all_switch);
        userEmailLayout = findViewById(R.id.group_use_eamil_container);
        useEmailSwitch = findViewById(R.id.group_use_email_switch);
        addMemberControl = findViewById(R.id.group_add_member_container);
        addMemberNowChoose = findViewById(R.id.group_add_member_now_choose);
        searchSwitch = findViewById(R.id.group_search_switch);
        quitQuietSwitch = findViewById(R.id.quiet_quit_switch);
        watermarkRelativeLayout = findViewById(R.id.watermark_layout);
        watermarkSwitch = findViewById(R.id.watermark_switch);
        transferLayout = findViewById(R.id.transfer_layout);
        disbandLayout = findViewById(R.id.group_disband);
    }

    @Override
    protected void initParam(Context context) {
        // The same id is reused for the lookup, the owner check and every event comparison below.
        gid = IntentUtil.getLongExtra(this, "chat_intent_chatId");
        group = GroupLogic.getInstance().findGroup(gid);
        GroupMemberLogic.getInstance().ensureGroupOwner(gid);
        initShow();
    }

    /**
     * 初始化群信息显示
     */
    private void initShow() {
        // With no group found nothing is set, so the switches keep their layout state.
        if (group != null) {
            //管理员控制开关
            manageControlSwitch.setChecked(!group.isRestricted());
            //全体成员@
            atAllSwitch.setChecked(group.atAllAbility == 1);

            //搜索开关
            searchSwitch.setChecked(group.searchAbility == 1);

            //安静退群开关
            quitQuietSwitch.setChecked(group.quietQuit != 1);

            // Watermark row visibility also depends on a preference switch, so it is kept in its
            // own method that case 65536 reuses.
            updateWatermarkStatus();

            //公司群才显示使用邮件开关
            if (group.corpId > 0) {
                // The email row is shown only for groups with a positive corpId.
                userEmailLayout.setVisibility(View.VISIBLE);
                useEmailSwitch.setChecked(group.emailAbility == 1);
            } else {
                userEmailLayout.setVisibility(View.GONE);
            }

            //当前用户为群主时显示群转让
            if (AccountManager.getInstance().getCurrentImid() == group.baseId) {
                transferLayout.setVisibility(View.VISIBLE);
            } else {
                transferLayout.setVisibility(View.GONE);
            }

            //群的加群设置状态
            String[] array = getResources().getStringArray(R.array.group_add_member_control);
            // flagU maps to array positions in reverse: 1 shows array[2], 2 shows array[1], 3
            // shows array[0]; any other value leaves the label as it was. The list dialog in
            // initListener uses the inverse mapping.
            switch (group.flagU) {
                case 1 :
                    addMemberNowChoose.setText(array[2]);
                    break;
                case 2 :
                    addMemberNowChoose.setText(array[1]);
                    break;
                case 3 :
                    addMemberNowChoose.setText(array[0]);
                    break;
                default:
                    break;
            }

            //只有群主才能看到解散群按钮
            if (group.baseId == AccountManager.getInstance().getCurrentImid()) {
                disbandLayout.setVisibility(View.VISIBLE);
            } else {
                disbandLayout.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Called from GroupInfoManagerHandler on the thread whose Looper the handler was built with,
     * so it may update views directly.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            //群聊更新 刷新数据
            case 4113: {
                // This local shadows the field; only events for this screen's group reload it from
                // GroupLogic.
                long gid = UIEvent.getInstance().getFriendId(msg);
                if (gid == this.gid) {
                    Group dbGroup = GroupLogic.getInstance().findGroup(gid);
                    if (dbGroup != null) {
                        LogUtil.d(TAG, "UIEventCode.GROUP_INFO_REFRESH \n" + dbGroup.toString());
                        group = dbGroup;
                        initShow();
                    }
                }
            }
            break;

            /** 重新读取群信息并刷新水印状态 */
            case 65536:
                // group is replaced by the fresh lookup only when it is non-null, and only then is
                // the watermark row refreshed.
                Group freshGroup = GroupLogic.getInstance().findGroup(group.id);
                if (freshGroup != null) {
                    group = freshGroup;
                    updateWatermarkStatus();
                }
                break;
            /** 群转让结果 */
            case 4126:
                // arg1 carries the transfer result code: 200 closes the screen, 451, 452 and 454
                // each get their own toast, and any other code shows the generic failure toast.
                int code = msg.arg1;
                if (code == 200) {
                    ToastUtil.showToast(R.string.transfer_topic_success);
                    finish();
                } else if (code == 451) {
                    ToastUtil.showToast(R.string.group_translate_many_operations);
                } else if (code == 452) {
                    ToastUtil.showToast(R.string.group_translate_banned);
                } else if (code == 454) {
                    ToastUtil.showToast(R.string.group_translate_no_permissions);
                } else {
                    ToastUtil.showToast(R.string.group_translate_failure);
                }
                break;
            /** 解散群结果 */
            case 16408:
                // Here 451 opens the explanatory dialog instead of a toast.
                if (msg.arg1 == 200) {
                    ToastUtil.showToast(R.string.group_info_disban_success);
                    finish();
                } else if (msg.arg1 == 451) {
                    showDisbandDialod();
                } else {
                    ToastUtil.showToast(R.string.group_info_disban_failure);
                }
                break;
            /** 自己 离开群 或 是被踢 */
            case 16409:
                // Leaves only when the left or kicked group is the one on screen.
                long gid = UIEvent.getInstance().getFriendId(msg);
                if (gid == this.gid) {
                    finish();
                }
                break;
            /** 你已经不是群管理 */
            case 4114:
                // This does not close the screen at once; groupPermissionChange rechecks the
                // manager status off the UI thread and posts USER_NO_PERMISSION only if the check
                // fails.
                groupPermissionChange();
                break;
            // Posted by groupPermissionChange when the user is no longer a manager.
            case USER_NO_PERMISSION:
                finish();
                break;
            /** 群聊状态变化，刷新显示 */
            case 66045:
                // Only redraws from the cached group object; it does not look it up again.
                long cid = UIEvent.getInstance().getFriendId(msg);
                if (cid == this.gid) {
                    initShow();
                }
                break;
            /** 群已被移除 */
            case 99:
                // Compares against group.id rather than gid.
                if (UIEvent.getInstance().getFriendId(msg) == group.id) {
                    ToastUtil.showToast(R.string.chat_group_removed);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解散群失败时的提示对话框
     */
    private void showDisbandDialod() {
        // One-button notice: leftLogic returns true and rightLogic false, and neither does other
        // work, so it only informs the user.
        DialogManager.getInstance().showAlertDialog("",
                getString(R.string.group_info_disban_ovenum),
                getString(R.string.transfer_to_hibox_ok),
                new DialogManager.DialogCallback() {

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return false;
                    }
                },
                true
        );
    }

    @Override
    protected Handler initHandler() {
        // Returning the field keeps one handler for both the base class and groupPermissionChange.
        return groupManagerHandler;
    }

    @Override
    protected void initListener(Context context) {
        // Checked means the group is not restricted. Since initShow sets each switch to match the
        // group, the compare below stops that programmatic setChecked from sending a request.
        manageControlSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //状态变化才去刷新
                if (group.isRestricted() != !isChecked) {
                    // Sends the restricted flag, which is the inverse of the switch: switching off
                    // requests restricted true.
                    GroupLogic.getInstance().requestSetGroupManageMode(group.id, !isChecked);
                }
            }
        });

        atAllSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Requests only when the new state differs from atAllAbility == 1.
                if ((group.atAllAbility == 1) != isChecked) {
                    GroupLogic.getInstance().requestSetGroupAtAll(group.id, isChecked);
                }

            }
        });

        useEmailSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same compare as the other switches, against emailAbility.
                if ((group.emailAbility == 1) != isChecked) {
                    GroupLogic.getInstance().sendGroupSettingNoAckEmail(group.id, isChecked);
                }
            }
        });

        // Read once; the dialog rows and the label text both come from it, so positions match.
        final String[] array = getResources().getStringArray(R.array.group_add_member_control);

        addMemberControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().showListDialog(GroupInfoManager.this,
                        "",
                        array,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // When offline the pick is ignored and the label stays unchanged.
                                if (NetworkUtil.isConnected()) {
                                    int flag = 0;
                                    // Inverse of the mapping in initShow: position 0 gives flag 3,
                                    // 1 gives 2, 2 gives 1. For example, position 1 sets flag 2
                                    // and the label to array[1].
                                    switch (position) {
                                        case 0 :
                                            flag = 3;
                                            break;
                                        case 1 :
                                            flag = 2;
                                            break;
                                        case 2 :
                                            flag = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    addMemberNowChoose.setText(array[position]);
                                    // A flag of 0 or one equal to the current flagU sends nothing,
                                    // although the label has already been updated.
                                    if (flag > 0 && group.flagU != flag) {
                                        GroupLogic.getInstance().requestSetGroupLevel(group.id, flag);
                                    }
                                }
                            }
                        });
            }
        });

        searchSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if ((group.searchAbility == 1) != isChecked) {
                    GroupLogic.getInstance().requestSetGroupSearch(group.id, isChecked);
                }
            }
        });
        
        quitQuietSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //状态变化才去刷新
                if ((group.quietQuit == 1) != !isChecked) {
                    quitQuietSwitch.pauseListener();
                    GroupLogic.getInstance().sendGroupSettingNoAckQuiet(group.id, !isChecked);
                    quitQuietSwitch.resumeListener();
                }
            }
        });

        watermarkSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means flagS is 1.
                if ((group.flagS == 1) != isChecked) {
                    GroupLogic.getInstance().sendGroupSettingNoAckWatermark(group.id, isChecked);
                }
            }
        });

        transferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupMembers.selectChatMembers(GroupInfoManager.this, group.id);
            }
        });

        disbandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt includes the group's display name.
                DialogManager.getInstance().showConfirmDialog("",
                        context.getString(R.string.group_info_disband_group,
                                group.getDisplayName()),
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        new DialogManager.DialogCallback() {

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                // Only the ok button disbands the group. Cancel does nothing
                                // else.
                                GroupLogic.getInstance().disbandGroup(group.id);
                                return true;
                            }
                        },
                        false);
            }
        });
    }

    /**
     * Shows the watermark row only for groups with a positive corpId when the "wm" preference
     * value is above zero; a hidden row keeps its old check state.
     */
    private void updateWatermarkStatus() {
        if (group.corpId > 0 && PreferenceUtil.getSwitchValue("wm") > 0) {
            //公司群种子，白名单包含 才显示水印开关
            watermarkRelativeLayout.setVisibility(View.VISIBLE);
            watermarkSwitch.setChecked(group.flagS == 1);
        } else {
            watermarkRelativeLayout.setVisibility(View.GONE);
        }
    }

    //被降为群成员，或从该群中删除
    private void groupPermissionChange() {
        //线程中耗时
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor; the result goes back through the handler so the UI work
                // happens in handleMessage.
                boolean isManager = GroupMemberLogic.getInstance().isMemberManager(gid,
                        AccountManager.getInstance().getCurrentImid());
                if (!isManager) {
                    groupManagerHandler.sendEmptyMessage(USER_NO_PERMISSION);
                }
            }
        });
    }

    /**
     * Static, so it holds no implicit outer reference; messages that arrive after the activity is
     * collected are dropped.
     */
    private static class GroupInfoManagerHandler extends Handler {

        final WeakReference<GroupInfoManager> activityRef;

        GroupInfoManagerHandler(GroupInfoManager activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupInfoManager activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
