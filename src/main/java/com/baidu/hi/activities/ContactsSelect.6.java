package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class ContactsSelect extends BaseActivity implements
        PageContainer.PageChangeListener, ContactsSelectHeaderContainer.ChildChangeListener,
        AdapterChangeListener {

    /**
     * Holds the activity weakly, so delayed messages do not keep a finished activity alive.
     * Messages that arrive after it has been collected are dropped.
     */
    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;

        ContactsSelectHandler(ContactsSelect activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ContactsSelect activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    private long[] friendsId;
    private Dialog loadingDialog;
    long imid;
    int chatType;
    /**
     * Defaults to empty, so the mode checks never run on null and an unset mode matches none of
     * them.
     */
    String startFrom = "";
    /**
     * -1 is the same value used for headers added with position -1.
     */
    long currentGroupId = -1;
    /**
     * When null, initCannotSelectContacts marks nothing unselectable.
     */
    long[] notSelectableFriendsId = null;
    ContactsSelectAllAdapter mContactsGroupAdapter;
    ContactsSelectSortAdapter mContactsSelectAdapter;
    NaviBar navibarLayout;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    Button btnContactsSelect;
    PageContainer scrollViews;
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    private Future mCommandTimer;
    SearchListController searchListView;
    ContactTreeAdapter mContactTreeAdapter;
    private Future getEmployeeTimer;
    /**
     * Set once the employee-finish event arrives and never reset. It keeps later auth events from
     * showing the loading dialog again.
     */
    private boolean getEmployeeInfoFinished = false;
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<>();
    final Handler contactsSelectHandler = new ContactsSelectHandler(this);

    @SuppressLint("InflateParams")
    void addSelectedFriend(ContactsSelectSort mContactsSelectSort, int position) {
        // Nothing is added when this check fails.
        if (!canGroupAndTopicMultiCallAddPhoneNum(mContactsSelectSort.getFriendId())) {
            return;
        }
        final ContactsSelectHeaderWapper contactsSelectHeaderWapper
                = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);

        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);
        // Type 5 shows the last four characters of the phone number as avatar text, e.g.
        // "12345678" gives "5678". Shorter numbers are used whole, and a null number becomes "".
        if (mContactsSelectSort.getSortType() == 5) {
            String strPhoneNum = mContactsSelectSort.getPhoneNum();
            if (strPhoneNum != null && strPhoneNum.length() >= 4) {
                strPhoneNum = strPhoneNum.substring(strPhoneNum.length() - 4);
            }
            ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                    strPhoneNum == null ? "" : strPhoneNum,
                    R.drawable.ic_default_headicon1);
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            mContactsSelectSort.setSelected(true);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        } else if (mContactsSelectSort.isTypeSixOrSeven()) {
            String strNickName;
            String strPhoneNum;
            if (StringUtils2.isNotEmpty(mContactsSelectSort.getDisplayName())) {
                strNickName = mContactsSelectSort.getDisplayName();
            } else {
                strNickName = mContactsSelectSort.getPhoneNum();
            }
            if (mContactsSelectSort.getSortType() == 6) {
                strPhoneNum = NameAbbreviator.abbreviateName(strNickName);
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                        strPhoneNum,
                        R.drawable.ic_default_headicon2);
            } else {
                strPhoneNum = NameAbbreviator.abbreviateName(strNickName);
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                        strPhoneNum,
                        R.drawable.ic_default_headicon9);
            }
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            mContactsSelectSort.setSelected(true);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        } else {
            if (mContactsSelectSort.getSortType() == 4) {
                ImageLoader.getInstance().loadOnlineHeadIcon(mContactsSelectSort.getHeadMd5(), contactsSelectHeaderWapper);
            } else if (mContactsSelectSort.getSortType() == 8) {
                ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, contactsSelectHeaderWapper);
            } else {
                ImageLoader.getInstance().loadFriendAvatar(mContactsSelectSort.getHeadMd5(),
                        mContactsSelectSort.getFriendId(),
                        contactsSelectHeaderWapper);
            }
            // -1 marks a header that is not tied to a list position, so it gets group -1 as well.
            if (position == -1) {
                contactsSelectHeaderWapper
                        .setGroupId(-1);
            } else {
                contactsSelectHeaderWapper
                        .setGroupId(currentGroupId);
            }
            contactsSelectHeaderWapper.setPosition(position);
            contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
            mContactsSelectSort.setSelected(true);
            if (mContactsSelectAdapter != null) {
                // 刷新分组桶内选中状态的变化
                mContactsSelectAdapter.refreshItemCheckState(position);
                // Inside a bucket, the matching overview item is only marked selected. The header
                // keeps the bucket group and position.
                if (scrollViews.getCurrentScreen() == 2) {
                    ContactsSelectAll mContactsSelectAll;
                    for (int i = 0; i < mContactsGroupAdapter.getCount(); i++) {
                        mContactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter
                                .getItem(i);
                        if (mContactsSelectAll.getFriendId() != null
                                && mContactsSelectAll.getFriendId().equals(
                                mContactsSelectSort.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter
                                    .getItem(i)).setSelected(true);
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                } else {
                    // 在总览中同步选中状态，并记录头像对应的分组和位置
                    ContactsSelectAll mContactsSelectAll;
                    for (int i = 0; i < mContactsGroupAdapter.getCount(); i++) {
                        mContactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter
                                .getItem(i);
                        if (mContactsSelectAll.getFriendId() != null
                                && mContactsSelectAll.getFriendId().equals(
                                mContactsSelectSort.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter
                                    .getItem(i)).setSelected(true);
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            // From the overview, the header takes the overview item's group and
                            // index instead of the values set above.
                            contactsSelectHeaderWapper
                                    .setGroupId(mContactsSelectAll
                                            .getGroupId());
                            contactsSelectHeaderWapper.setPosition(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    void addSelectedFriend(ContactsSelectAll mContactsSelectAll, int position) {
        final ContactsSelectHeaderWapper contactsSelectHeaderWapper
                = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);

        final int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);

        if (mContactsSelectAll.getSortKey() == 4) {
            ImageLoader.getInstance().loadOnlineHeadIcon(mContactsSelectAll.getHeadMd5(), contactsSelectHeaderWapper);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(mContactsSelectAll.getHeadMd5(),
                    mContactsSelectAll.getFriendId(), contactsSelectHeaderWapper);
        }

        if (position == -1) {
            contactsSelectHeaderWapper
                    .setGroupId(-1);
        } else {
            contactsSelectHeaderWapper
                    .setGroupId(currentGroupId);
        }

        contactsSelectHeaderWapper.setPosition(position);
        contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
        contactsSelectHeaderWapper.setContactsSelectAll(mContactsSelectAll);
        contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        mContactsSelectAll.setSelected(true);

        if (mContactsGroupAdapter != null) {
            // 刷新分组桶内选中状态的变化
            mContactsGroupAdapter.refreshItemCheckState(position);
        }
    }

    void addContactTreeSelectFriend(ChildDepartmentEntity childDepartmentEntity, int position) {
        Contact2 friends = childDepartmentEntity.getFriends();
        // A child without a friend entity adds no header.
        if (friends == null) return;
        ContactsSelectHeaderWapper contactsSelectHeaderWapper = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);
        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);
        // Tree selections use group 3 unless the position is -1.
        if (position == -1) {
            contactsSelectHeaderWapper.setGroupId(-1);
        } else {
            contactsSelectHeaderWapper.setGroupId(3);
        }
        contactsSelectHeaderWapper.setPosition(position);
        contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
        contactsSelectHeaderWapper.setFriends(friends);
        // setFriends has already run when the wrapper's sort entry is read here for the avatar
        // choice.
        if (contactsSelectHeaderWapper.getContactsSelectSort().getSortType() == 4) {
            ImageLoader.getInstance().loadOnlineHeadIcon(friends.getHeadMd5(), contactsSelectHeaderWapper);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(friends.getHeadMd5(),
                    friends.getImid(), contactsSelectHeaderWapper);
        }
        contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        childDepartmentEntity.setSelected(true);
        if (mContactTreeAdapter != null) {
            // 刷新分组桶内选中状态的变化
            mContactTreeAdapter.refreshItemCheckState(position);
        }
    }

    private void mergeSelectedContacts(final ArrayList<ContactsSelectSort> mSourceDateList) {
        ContactsSelectHeaderWapper contactsSelectHeaderWapper;
        int totalCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < totalCount; i++) {
            if (contactsSelectHeaderContainer.getChildAt(i) instanceof ContactsSelectHeaderWapper) {
                contactsSelectHeaderWapper = (ContactsSelectHeaderWapper) contactsSelectHeaderContainer.getChildAt(i);
                int sortListSize = mSourceDateList.size();
                // Starts at 1 to skip the placeholder. Each header is matched to the first entry
                // with its friend id. Its group and position are then rewritten to point into this
                // list.
                for (int j = 1; j < sortListSize; j++) {
                    if (mSourceDateList.get(j).getFriendId() == contactsSelectHeaderWapper
                            .getContactsSelectSort().getFriendId()) {
                        mSourceDateList.get(j).setSelected(true);
                        mSourceDateList.get(j).setFixed(contactsSelectHeaderWapper
                                .getContactsSelectSort().isFixed());
                        contactsSelectHeaderWapper
                                .setGroupId(currentGroupId);
                        contactsSelectHeaderWapper
                                .setPosition(j);
                        break;
                    }
                }
            }
        }
    }

    private void initCannotSelectContacts(final ArrayList<ContactsSelectSort> mSourceDateList) {
        if (notSelectableFriendsId != null) {
            for (long aNotSelectableFriendsId : notSelectableFriendsId) {
                int sortListSize = mSourceDateList.size();
                // Starts at 1 to skip the placeholder. Only the first entry with each id is made
                // unselectable.
                for (int j = 1; j < sortListSize; j++) {
                    if (mSourceDateList.get(j).getFriendId() == aNotSelectableFriendsId) {
                        mSourceDateList.get(j).setSelectable(false);
                        break;
                    }
                }
            }
        }
    }

    // 按 displayName 拼音首字母填充排序字母，非字母时用 "#"
    private void filledDataByContacts(ArrayList<ContactsSelectSort> mDateList) {
        int size = mDateList.size();
        for (int i = 0; i < size; i++) {
            String displayName = mDateList.get(i).getDisplayName();
            if (StringUtils2.isNotEmpty(displayName)) {
                String pinyin = characterParser.toPinyin(displayName);
                if (StringUtils2.isNotEmpty(pinyin)) {
                    // 取得排序首字母
                    String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]")) {
                        mDateList.get(i).setRemarkName(sortString);
                    } else {
                        mDateList.get(i).setRemarkName("#");
                    }
                } else {
                    mDateList.get(i).setRemarkName("#");
                }
            } else {
                mDateList.get(i).setRemarkName("#");
            }
        }
    }

    // 根据好友imid 获取列表中的position
    int getPositionByFriendId(long imid) {
        // Only searches while screen 2 is showing. Otherwise, or when the id is absent, it returns
        // -1. The search starts at 1 to skip the placeholder.
        if (scrollViews.getCurrentScreen() == 2) {
            int listCount = mContactsSelectAdapter.getCount();
            for (int i = 1; i < listCount; i++) {
                if (((ContactsSelectSort) mContactsSelectAdapter
                        .getItem(i)).getFriendId() == imid) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first header whose friend id matches, or null. Children that are not header
     * wrappers are ignored.
     */
    View getHeaderWapperByFriendId(long id) {
        int totalCount = contactsSelectHeaderContainer.getChildCount();
        View v;
        for (int i = 0; i < totalCount; i++) {
            v = contactsSelectHeaderContainer.getChildAt(i);
            if (v instanceof ContactsSelectHeaderWapper) {
                if (((ContactsSelectHeaderWapper) v)
                        .getContactsSelectSort().getFriendId() == id) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Looks up id among the members of group imid. Returns null when it is not a member.
     */
    GroupMember getGroupMember(long id){
        GroupMember groupMember
                = GroupMemberDBUtil.getInstance().findMember(imid, id);
        return groupMember == null ? null : groupMember;
    }

    boolean isContainCurrentItem(long id) {
        // In the voice-call modes, "already present" means listed in notSelectableFriendsId.
        // Otherwise it means being a member of group imid.
        if (startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            for (long aNotSelectableFriendsId : notSelectableFriendsId) {
                if (aNotSelectableFriendsId == id) {
                    return true;
                }
            }
        } else {
            GroupMember groupMember = getGroupMember(id);
            return groupMember != null;
        }
        return false;
    }

    String getToastString(long id) {
        String failToastString = "";
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            failToastString = getString(R.string.error_callee_busy);
        } else {
            GroupMember groupMember = getGroupMember(id);
            if (groupMember != null) {
                ContactManager3 mgr = ContactManager3.getInstance();
                // The friend is looked up by orderTag and attached before the show name is
                // formatted into the message.
                groupMember.friends = mgr.findFriend(groupMember.orderTag);
                failToastString = String.format(getString(R.string.contacts_topic_contain_current_friend), groupMember.getShowName());
            }
        }
        return failToastString;
    }

    /**
     * 启动或结束命令超时计时器
     *
     * @param type 1 为启动计时，2 为恢复按钮可用
     */
    public void updateCommandTimer(int type) {
        // Any earlier timer is cancelled first, so at most one timeout is pending. cancel(false)
        // does not interrupt a task that is already running.
        if (mCommandTimer != null)
            mCommandTimer.cancel(false);
        // Type 1 schedules commandTimeOut after 5000 ms and posts message 100 after 1000 ms. Type
        // 2 re-enables the button. Any other value only cancels the timer.
        if (type == 1) {
            mCommandTimer = TaskExecutor.getInstance().schedule(
                    commandTimeOut, 5000L);
            contactsSelectHandler.sendEmptyMessageDelayed(100, 1000);
        } else if (type == 2) {
            btnContactsSelect.setEnabled(true);
        }
    }

    /**
     * showModel 0 hides the center menu and back button, and 1 shows both. Any other value decides
     * by screen: 2 (bucket) and 3 (search) hide the center menu, the rest show it.
     */
    void resetNaviBar(int showModel, int currentScreen, String centerTxt) {
        switch (showModel) {
            case 0:
                navibarLayout.setCenterMenuVisibility(View.GONE);
                navibarLayout.setBackVisibility(View.GONE);
                navibarLayout.setTitle(centerTxt);
                break;
            case 1:
                navibarLayout.setCenterMenuVisibility(View.VISIBLE);
                navibarLayout.setBackVisibility(View.VISIBLE);

                navibarLayout.setCenterLeftBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerleft));
                navibarLayout.setCenterRightBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerright));

                break;
            default:
                if (currentScreen == 2) {
                    // 桶内
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                    navibarLayout.setTitle(centerTxt);
                } else if (currentScreen == 3) {
                    // 搜索页
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                    navibarLayout.setTitle(centerTxt);
                } else {
                    // 默认显示总览的navibar信息
                    navibarLayout.setCenterMenuVisibility(View.VISIBLE);

                    navibarLayout.setCenterLeftBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerleft));
                    navibarLayout.setCenterRightBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerright));
                }
                navibarLayout.setBackVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Same rules as the overload above, but the title is left unchanged.
     */
    void resetNaviBar(int showModel, int currentScreen) {
        switch (showModel) {
            case 0:
                navibarLayout.setCenterMenuVisibility(View.GONE);
                navibarLayout.setBackVisibility(View.GONE);
                break;
            case 1:
                navibarLayout.setCenterMenuVisibility(View.VISIBLE);
                navibarLayout.setBackVisibility(View.VISIBLE);
                navibarLayout.setCenterLeftBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerleft));
                navibarLayout.setCenterRightBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerright));
                break;
            default:
                if (currentScreen == 2) {
                    // 桶内
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                } else if (currentScreen == 3) {
                    // 搜索页
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                } else {
                    // 默认显示总览的navibar信息
                    navibarLayout.setCenterMenuVisibility(View.VISIBLE);

                    navibarLayout.setCenterLeftBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerleft));
                    navibarLayout.setCenterRightBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerright));
                }
                navibarLayout.setBackVisibility(View.VISIBLE);
                break;
        }
    }

    // 根据条件进行筛选，进而进行排序
    public ArrayList<ContactsSelectSort> getContactsSelectSortListById(
            long id, int mShowMode) {
        ArrayList<ContactsSelectSort> mDateList;

        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            mDateList = mShowMode == 2 ? ContactsSelectGroupLogic.getInstance()
                    .getTopicCallBucketSortList(id, imid, chatType) :
                    ContactsSelectGroupLogic.getInstance().getTopicCallSortList(id, imid, chatType);
        } else {
            mDateList = mShowMode == 2 ? ContactsSelectGroupLogic
                    .getInstance().getBucketSortList(id)
                    : ContactsSelectGroupLogic.getInstance()
                    .getSortList(id);
        }

        if (startFrom.equalsIgnoreCase("start_from_create_todo")) {
            if (friendsId != null) {
                ArrayList<ContactsSelectSort> checkList = new ArrayList<>();
                ContactsSelectSort mSortEntity;
                // Ids with no matching contact are skipped. Found ones are marked fixed as well as
                // selected.
                for (long aFriendsId : friendsId) {
                    mSortEntity = GroupLogic.getInstance().findContactsSelectSort(aFriendsId);
                    if (mSortEntity != null) {
                        mSortEntity.setFixed(true);
                        mSortEntity.setSelected(true);
                        checkList.add(mSortEntity);
                    }
                }
                int cListSize = checkList.size();
                for (int i = 0; i < cListSize; i++) {
                    int sortListSize = mDateList.size();
                    // This scan starts at 0 because the placeholder has not been inserted yet.
                    // Only the first entry with a matching friend id is marked.
                    for (int j = 0; j < sortListSize; j++) {
                        if (mDateList.get(j).getFriendId() == checkList
                                .get(i).getFriendId()) {
                            mDateList.get(j).setSelected(true);
                            mDateList.get(j).setFixed(checkList.get(i).isFixed());
                            break;
                        }
                    }
                }
            }
        }
        // Sort letters must be filled in before sorting, since the comparator orders by them.
        filledDataByContacts(mDateList);
        // 根据a-z进行排序源数据
        if (id != 99L) {
            Collections.sort(mDateList, pinyinComparator);
        }

        // The placeholder is only added to a non-empty list, so an empty result comes back with no
        // entry at index 0. Merging and unselectable marking are also skipped then.
        if (mDateList.size() > 0) {
            ContactsSelectSort mSortEntity = new ContactsSelectSort();
            // Inserted after sorting so it stays at index 0. mergeSelectedContacts,
            // initCannotSelectContacts and getPositionByFriendId all start at index 1 for this
            // reason.
            mDateList.add(0, mSortEntity);// 占位选择
            mergeSelectedContacts(mDateList);
            initCannotSelectContacts(mDateList);
        }
        return mDateList;
    }

    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        if (event != null) {
            if (searchListView != null) {
                searchListView.searchStaff();
            }
            if ((startFrom.equalsIgnoreCase("start_from_create_group")
                    || startFrom.equalsIgnoreCase("start_from_group_add_member")
                    || startFrom.equalsIgnoreCase("start_from_forward_create_group"))
                    && EappManager.getInstance().isAuthed()) {
                // The loading dialog and timeout start only while the button is clickable and
                // employee data has not arrived yet.
                if (btnContactsSelect.isClickable() && !getEmployeeInfoFinished) {
                    showLoading(R.string.loading_enterprise_information);
                    // After 15 s without the finish event, this hides loading and shows a network
                    // error. The task runs off the UI thread, so it posts back with runOnUiThread.
                    getEmployeeTimer = TaskExecutor.getInstance()
                            .schedule(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoading(false);
                                            ToastUtil.showToast(R.string.alert_network_error);
                                        }
                                    });
                                }
                            }, 15 * 1000);
                }
            }
        }
    }

    // 获取所有员工完成
    @Subscribe
    public void onGetAllEmployeeFinishEvent(GetAllEmployeeFinishEvent event) {
        if (event != null) {
            if (getEmployeeTimer != null) {
                // Stops the pending 15 s timeout so its error toast does not appear after success.
                getEmployeeTimer.cancel(false);
            }
            showLoading(false);
            getEmployeeInfoFinished = true;
        }
    }

    /**
     * 入口为创建群、群加成员或转发创建群时调用 onChildNumChanged();
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (startFrom.equalsIgnoreCase("start_from_create_group")
                || startFrom.equalsIgnoreCase("start_from_group_add_member")
                || startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
            onChildNumChanged();
        }
    }

    void showLoading(int messageId) {
        // This also creates the dialog on first use, so findViewById below has a dialog to search.
        showLoading(true);
        if (null != loadingDialog) {
            Loading loading = (Loading) loadingDialog.findViewById(R.id.loading);
            if (loading != null) {
                loading.startRotation();
                // A messageId of 0 or less keeps the dialog's current text.
                if (messageId > 0) {
                    loading.setDesc(messageId);
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    void showLoading(boolean show) {
        // Showing or dismissing a dialog on a finishing or destroyed activity can throw a
        // window-token error, so both cases return early. isDestroyed exists only from API 17,
        // hence the version check.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && isDestroyed()) || isFinishing()) {
            return;
        }

        // Created once and reused. It cannot be cancelled by the user, so only showLoading(false)
        // hides it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.view_loading_dialog);
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        if (show) {
            // Guarded by isShowing, so repeated show or hide calls do nothing.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Maps each department id to the total employee count of all departments below it. A
     * department's own countEmp is not included, so a leaf maps to 0.
     */
    LongSparseArray<Integer> tranvelCalculateDeptEmployeeNum() {
        LongSparseArray<Integer> employeeNumArray = new LongSparseArray<>();
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            employeeNumArray.put(mAllDepartmentEntities.get(i).getDepartmentId(),
                    tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i)));
        }
        return employeeNumArray;
    }

    /**
     * Sums countEmp over every descendant found through pid links, rescanning the whole list at
     * each level. Example: A has children B (countEmp 3) and C (4), and B has child D (5). A gives
     * 3 + 5 + 4 = 12, B gives 5, C and D give 0. This assumes the pid links form a tree; a cycle
     * would recurse without end.
     */
    private int tranvelCalculateDeptEmployeeNum(DepartmentEntity departmentEntity) {
        int num = 0;
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            if (departmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getPid()) {
                num += mAllDepartmentEntities.get(i).getCountEmp();
                num += tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i));
            }
        }
        return num;
    }
}
