/*
 * Lets the user pick people for a voice call from a group's or topic's members, or from a preset
 * list when chatType is CHAT_TYPE_RECALL, and hands the picks to InCallPresenter. The view lookups
 * in initView and the intent reading in initParam must already have run when onCreate calls
 * initGroupAtView, which starts GroupAtDataTask. That task builds sorted rows off the main thread
 * through updateGroupAtMemberBg, and onUpdateGroupAtMemberComplete installs them and then asks
 * once for remote members. Handler messages tagged with imid reload the rows later. Each pick is a
 * head view in contactsSelectHeaderContainer, and the container's child callbacks keep selectedIds
 * and phones in step with those heads.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.report.RecordReportEntity;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群聊联系人选择页
 */
public class VoipTopicMemberChooseActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {
    /**
     * log tag
     */
    private static final String TAG = "VoipTopicMemberChooseActivity";

    /**
     * 启动params常量 intent param key: 会议终端信息
     */
    public static final String KEY_CALL_CONTACT_MEETING = "key_call_contact_meeting";

    /**
     * 启动params常量 intent param key: 此页面的群id
     */
    public static final String KEY_IMID = "key_imid";

    /**
     * 启动params常量 intent param key: 进行选择的类型
     */
    public static final String KEY_CHAT_TYPE = "key_chat_type";

    /**
     * 启动params常量 intent param key: 电话入口来自
     */
    public static final String CALL_ENTRY = "call_entry";

    /**
     * 标识进行选择的人员类型： 例： 如果是群会议进入，则选择人应为群成员 2：群聊; 6：讨论组chattype : 10010 群会议
     */
    public static final int CHAT_TYPE_RECALL = 10010;

    /**
     * 是否可搜索全部联系人
     */
    private static final String CAN_SEARCH_ALL = "can_search_all";
    /**
     * Read from the intent with a default of true; when false, a search hit that matches no row
     * already in the list is refused with a toast instead of being added as a new row.
     */
    boolean canSearchAll;

    /**
     * 布局 整体
     */
    private FrameLayout contactsLayout;

    /**
     * 导航条
     */
    NaviBar navibarLayout;

    /**
     * Friend ids of picked rows that are not phone rows; changed only in onChildAdded and
     * onChildRemoved. Its monitor also guards phones, because the background task copies phones
     * while the UI thread edits it.
     */
    final List<Long> selectedIds = new ArrayList<>();// 已选中的人
    /**
     * Numbers of picked phone rows, kept without duplicates by onChildAdded; loadMembers replaces
     * the whole list with the intent's preset numbers in recall mode.
     */
    List<String> phones = new ArrayList<>(); // 已选电话列表
    /**
     * Set in loadMembers to the count of preset numbers, so the select-all toggle can tell whether
     * any numbers were added beyond the preset ones.
     */
    int phoneOriginSize; // 默认选择的电话数目
    /**
     * Reloaded by each loadMembers call; stays null in recall mode when the intent has no id
     * array. updateNaviteBar hides the toggle while it is null.
     */
    List<Contact2> members;
    /**
     * Group id from the intent; handleMessage drops every message whose obj is not a Long with
     * this value.
     */
    long imid = 0L;
    int chatType;
    int callEntry;
    String fromWhere;
    /**
     * Meeting entries from the intent; in recall mode only those whose device id is among the
     * picked ids are passed to the call.
     */
    ArrayList<ContactsWithMeeting> contactsWithMeetings;

    /**
     * 字母搜索排序
     */
    private CharacterParser characterParser;
    PinyinComparator pinyinComparator;

    /**
     * 字母序联系人list
     */
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    /**
     * Lives inside searchLayout, which becomes the list's only header view, so every list position
     * is one more than the row index in mContactsSelectSort.
     */
    private View searchBox; //搜索
    private View searchLayout;
    private EmptyView noContacts;
    ListView listContacts;
    /**
     * Created once in initGroupAtView over the initial empty list; later row lists are handed over
     * through setContacts.
     */
    ContactsSelectAdapter mContactsSelectAdapter;
    /**
     * Holds one ContactsSelectHeaderWapper per pick; the done button and callDirect read the
     * picked rows back from its children.
     */
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    /**
     * Header容器
     */
    private HorizontalSmoothScrollView contactsSelectScroll;
    //联系人还是讨论组的底部布局
    private Button btnContactsSelect;
    /**
     * 标识是否第一次加载后直接返回服务器PULL的结果
     */
    private boolean firstLoadAndFirstReturn;

    /**
     * 右侧字母搜索
     */
    LetterSearchBar letterSearchBar;
    private TextView letterSearchDialog;

    /**
     * 搜索结果列表
     */
    SearchListController searchListView;
    RelativeLayout rootLayout;
    LinearLayout contentLayout;
    /**
     * Static, so it is shared by every instance; initParam resets it, and it becomes true once the
     * first load has asked for remote members.
     */
    static boolean startLoadRemote = false;
    /**
     * Zero until initGroupAtDataFromRemote copies the group's value; handleMessage compares it
     * with the current time to decide on a full member refresh.
     */
    private long contactsTimestamp;
    /**
     * 不可选联系人list
     */
    private long[] notSelectableFriendsId = null;

    /**
     * handler
     */
    private final Handler contactsSelectHandler = new ActivityHandler(this);


    /**
     * Invoked by ActivityHandler on the main thread. Most codes just start another background load
     * through updateGroupAtData; codes 4114 and 12369 can instead rebuild the rows at once through
     * refreshOnUI.
     */
    void handleMessage(Message msg) {
        Object obj = msg.obj;
        // The cast Long is unboxed against the long field, so the values are compared, not object
        // identity.
        if (!(obj instanceof Long && ((Long) obj == imid))) {
            return;
        }
        switch (msg.what) {
            case 4113:
                updateGroupAtData();
                break;
            case 4114:
                // The flag starts true in initParam and is set again for a group with lastUpdateId
                // below 1, so only the first such reply after that takes the synchronous path.
                if (firstLoadAndFirstReturn) {
                    firstLoadAndFirstReturn = false;
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
                break;
            case 12375:
                updateGroupAtData();
                break;
            case 12369:
                // arg1 of 1 chooses the synchronous rebuild; any other value goes through the
                // background task.
                if (msg.arg1 == 1) {
                    refreshOnUI();
                } else {
                    updateGroupAtData();
                }
                break;
            case 4121:
                LogUtil.d(TAG, "GROUP_SUCCESS");
                //成员时间戳超过7天才刷新全部成员信息
                if (msg.arg1 == 1 && System.currentTimeMillis() - contactsTimestamp >= 604800000L) {
                    // 604800000 ms is 7 × 24 × 3600 × 1000. While contactsTimestamp is still 0 the
                    // difference is the whole current epoch time, so a reply with arg1 1 then
                    // always triggers the full refresh.
                    GroupMemberLogic.getInstance().refreshAllMemberInfo(imid);
                }
                updateGroupAtData();
                break;
            case 12401:
                updateGroupAtData();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新联系人
     */
    private void refreshOnUI() {
        // Runs the same steps as updateGroupAtMemberBg plus onUpdateGroupAtMemberComplete, but on
        // the UI thread and without the phone rows, the recall-mode preselection, the title or the
        // remote request.
        loadMembers();
        mContactsSelectSort = ContactsSelectGroupLogic.getInstance().toSelectSorts(members);
        VoipTopicMemberChooseActivity.this.addMembersShouldBeShow(mContactsSelectSort);
        filledDataByContacts(mContactsSelectSort);
        Collections.sort(mContactsSelectSort, pinyinComparator);
        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }
        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        // Runs before keepPicks, which skips unselectable rows, so blocked ids are never marked as
        // picked again.
        initCannotSelectContacts(mContactsSelectSort);
        // Must come after the rows are rebuilt: the heads in the bottom bar still point at the old
        // row objects until keepPicks hands them the new ones.
        keepPicks(mContactsSelectSort);
        mContactsSelectAdapter.setContacts(VoipTopicMemberChooseActivity.this.mContactsSelectSort);
        updateNaviteBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with BaseActivity's list; onDestroy removes it again.
        addActivity(this);
        // These window flags let the picker appear over the lock screen and dismiss a non-secure
        // keyguard, so it can be used while a call is shown on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setSwipeBackEnable(false);
        // Reads letterSearchBar, listContacts and searchLayout, so it depends on initView having
        // set them first.
        initGroupAtView();
        // Casts the bar's current params to FrameLayout.LayoutParams, so the bar's parent in the
        // layout must be a FrameLayout.
        setLetterSearchBarMargin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeActivity(this);
    }

    /**
     * 设置字母搜索栏margin
     */
    private void setLetterSearchBarMargin() {
        // Fresh params copy the left, right and bottom margins of the existing ones, drop the top
        // margin and pin the bar to the end edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) letterSearchBar.getLayoutParams();
        lp.setMargins(lp1.leftMargin, 0, lp1.rightMargin, lp1.bottomMargin);
        lp.gravity = Gravity.END;
        letterSearchBar.setLayoutParams(lp);
        // 72 is a raw pixel width, not density-scaled, and is written into the params after
        // setLayoutParams.
        letterSearchBar.getLayoutParams().width = 72;
    }

    /**
     * 群聊
     */
    private void initGroupAtView() {
        // 查看联系人时先清空原来的
        mContactsSelectSort = new ArrayList<>();
        // Hidden until rows arrive; the completion handler shows it again once the list has at
        // least one row.
        letterSearchBar.setVisibility(View.GONE);
        // 无网络下显示暂无联系人
        if (listContacts == null) {
            listContacts = (ListView) findViewById(R.id.list_contacts);
        }

        if (noContacts == null) {
            noContacts = (EmptyView) findViewById(R.id.no_contacts);
        }
        // When the adapter is empty the list shows noContacts instead; initGroupAtDataFromRemote
        // changes its text when there is no network.
        listContacts.setEmptyView(noContacts);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is always the search header added below.
                if (position == 0) {// 该项为搜索框布局，页面滚动，该item不可点击
                    return;
                }
                // Removes the header offset: tapping list position 3 selects row index 2.
                final int realPosition = position - 1;
                // A row with an empty display name is ignored unless it is a phone row of sort
                // type 6 or 7, whose name may be empty.
                if (!(!StringUtils2.isEmpty(mContactsSelectSort.get(realPosition).getDisplayName())
                        || mContactsSelectSort.get(realPosition).getSortType() == 6
                        || mContactsSelectSort.get(realPosition).getSortType() == 7)) {
                    return;
                }
                //check select
                ContactsSelectSort contactSelectSort = mContactsSelectSort.get(realPosition);
                // Rows marked unselectable (the current user, call members, blocked ids) and fixed
                // rows ignore taps.
                if (contactSelectSort.isSelectable() && !contactSelectSort.isFixed()) {
                    if (contactSelectSort.isSelected()) {
                        contactSelectSort.setSelected(false);
                        view.findViewById(R.id.chk_is_select).setSelected(false);
                        // Only the head is removed here; selectedIds and phones change only in
                        // onChildRemoved.
                        View selHeader = getHeaderWapperByFriendId(contactSelectSort);
                        if (selHeader != null) {
                            contactsSelectHeaderContainer.removeView(selHeader);
                        }
                    } else {
                        // isBeyond shows the limit tip itself before refusing.
                        if (isBeyond()) {
                            return;
                        }
                        view.findViewById(R.id.chk_is_select).setSelected(true);
                        contactSelectSort.setSelected(true);
                        addSelectedFriend(contactSelectSort, realPosition);
                    }
                    mContactsSelectAdapter.notifyDataSetChanged();
                }
            }
        });

        // The adapter and header are set up only on the first call; the header is added before
        // setAdapter, the order older ListView versions require.
        if (mContactsSelectAdapter == null) {
            mContactsSelectAdapter = new ContactsSelectAdapter(this, mContactsSelectSort, true);
            initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
            listContacts.addHeaderView(searchLayout);
            listContacts.setAdapter(mContactsSelectAdapter);
        }

        updateGroupAtData();
        LogUtil.d(TAG, "updateGroupAtData - initGroupAtView");
    }

    /**
     * 在本地数据库更新有关群聊联系人的数据
     */
    private void updateGroupAtData() {
        // Each call starts a new task holding only a weak reference; its result replaces
        // mContactsSelectSort when it finishes, so overlapping calls each overwrite the list in
        // turn.
        new GroupAtDataTask(this).execute();
    }

    @Override
    public void onChildNumChanged() {
        // Counts every head in the container, so the button label and its enabled state follow the
        // bar: for example three heads give the complete text formatted with 3, and zero heads
        // disable it.
        int num = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(this.getResources().getString(R.string.capture_call_complete), num));
        if (num > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View child) {
        // A removed head clears its row's pick, then drops its phone number when isTypeFiveToSeven
        // is true, or its friend id otherwise.
        if (child instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort removeContact = ((ContactsSelectHeaderWapper) child).getContactsSelectSort();
            removeContact.setSelected(false);
            if (!removeContact.isTypeFiveToSeven()) {
                selectedIds.remove(removeContact.getFriendId());
            } else {
                // Locks the same monitor as the phone snapshot in updateGroupAtMemberBg, which
                // runs on a background thread.
                synchronized (selectedIds) {
                    phones.remove(removeContact.getPhoneNum());
                }
            }
        }
        mContactsSelectAdapter.notifyDataSetChanged();
        updateNaviteBar();
    }

    @Override
    public void onChildAdded(View child) {
        if (child instanceof ContactsSelectHeaderWapper) {
            ContactsSelectSort addContact = ((ContactsSelectHeaderWapper) child).getContactsSelectSort();
            // Fixed rows may show a head but are never counted in selectedIds or phones.
            if (!addContact.isFixed()) {
                if (!addContact.isTypeFiveToSeven()) {
                    selectedIds.add(addContact.getFriendId());
                } else {
                    synchronized (selectedIds) {
                        // Numbers are stored once; friend ids have no such check.
                        if (!phones.contains(addContact.getPhoneNum())) {
                            phones.add(addContact.getPhoneNum());
                        }
                    }
                }
            }
        }
        updateNaviteBar();
    }

    @Override
    public void onChildAdded() {
        // Scrolling to the container's full width brings the newest head, added at the end, into
        // view.
        contactsSelectScroll.slowSmoothScrollTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    /**
     * 从远程拉数据
     */
    void initGroupAtDataFromRemote() {
        LogUtil.d(TAG, "initGroupAtDataFromRemote");
        // Offline, only the empty-view text changes and no request is sent; the caller still sets
        // startLoadRemote, so this instance does not ask again on its own.
        if (!NetworkUtil.isConnected()) {
            noContacts.setText(getResources().getString(R.string.alert_no_network));
            return;
        }

        // Only chat types 2 and 6 ask the server; recall mode relies on the intent's preset ids
        // alone.
        if (chatType == 2 || chatType == 6) {
            Group group = GroupLogic.getInstance().getGroup(imid);
            if (group != null) {
                contactsTimestamp = group.contactsTimestamp;
                // A lastUpdateId below 1 marks a first load, so handleMessage's first 4114 reply
                // rebuilds synchronously; the id is also sent with the member request.
                if (group.lastUpdateId < 1) {
                    firstLoadAndFirstReturn = true;
                }
                GroupMemberLogic.getInstance().requestGroupMembers(imid, 0, group.lastUpdateId);
            }
        }
    }

    /**
     * 为联系人列表填充相关数据,用于字母排序和查找
     *
     * @param sortList 联系人签表
     */
    void filledDataByContacts(ArrayList<ContactsSelectSort> sortList) {
        // Gives each row a remark letter: the uppercase first letter of its pinyin when that is A
        // to Z, otherwise "#". A name whose pinyin begins with "3" gets "#".
        int len = sortList.size();
        for (int i = 0; i < len; i++) {
            // 获取displayName汉语拼音首字母
            String displayName = sortList.get(i).getDisplayName();
            // Null or blank names get "#" without calling the parser.
            if ((displayName == null) || (displayName.trim().length() == 0)) {
                sortList.get(i).setRemarkName("#");
                continue;
            }

            String pinyin = characterParser.toPinyin(displayName);
            String sortString;
            if (!TextUtils.isEmpty(pinyin)) {
                sortString = pinyin.substring(0, 1).toUpperCase();
            } else {
                LogUtil.e(TAG, "===---=== pinyin is null displayName = " + displayName);
                sortString = "#";
            }

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortList.get(i).setRemarkName(sortString);
            } else {
                sortList.get(i).setRemarkName("#");
            }
        }
    }

    /**
     * 初始化右侧字母搜索头标.
     */
    void initLetterSearchBar(ContactsSelectAdapter adapter, ArrayList<ContactsSelectSort> sortList) {
        // Shows the bar and turns on the adapter's section headers; the list argument is not read.
        letterSearchBar.setVisibility(View.VISIBLE);
        adapter.setSectionHeaderVisible(true);
    }

    /**
     * 添加选中人员.
     */
    void addSelectedFriend(ContactsSelectSort sortContact, int position) {
        // The current user never gets a head, so picking the own row adds nothing to the bar.
        if (sortContact.getFriendId() != AccountManager.getInstance().getCurrentImid()) {
            // Each head is a square of the hw_1 dimension with a px_15 left margin.
            int wapperSize = getResources().getDimensionPixelSize(R.dimen.hw_1);
            LinearLayout.LayoutParams headerLayoutParmams = new LinearLayout.LayoutParams(wapperSize, wapperSize);
            headerLayoutParmams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
            ContactsSelectHeaderWapper sendContactsSelectHeaderWapper = new ContactsSelectHeaderWapper(this,
                    contactsSelectHeaderContainer, true);
            sendContactsSelectHeaderWapper.setLayoutParams(headerLayoutParmams);

            // Type 5 rows draw their avatar from the last four characters of the display name, so
            // "0123456789" becomes "6789"; shorter names are used whole.
            if (sortContact.getSortType() == 5) {
                String displayName = sortContact.getDisplayName();
                if (displayName != null && displayName.length() >= 4) {
                    displayName = displayName.substring(displayName.length() - 4);
                }
                ImageLoader.getInstance().loadContactAvatar(sendContactsSelectHeaderWapper,
                        (displayName == null) ? "" : displayName, R.drawable.ic_default_headicon1);
            } else if (sortContact.isTypeSixOrSeven()) {
                // Phone rows of type 6 or 7 use an abbreviation of the display name, or of the
                // number when the name is empty; type 6 and type 7 fall back to different default
                // icons.
                ImageLoader.getInstance().loadContactAvatar(sendContactsSelectHeaderWapper,
                        NameAbbreviator.abbreviateName(StringUtils2.isNotEmpty(sortContact.getDisplayName())
                                ? sortContact.getDisplayName() : sortContact.getPhoneNum()), sortContact.getSortType() == 6 ?
                        R.drawable.ic_default_headicon2 : R.drawable.ic_default_headicon9);
            } else {
                // Other rows pick their avatar source by sort type: 4 (staff search hits) use the
                // head md5, 2 and 3 use the group path, 8 (meeting hits) use a fixed drawable, and
                // the rest use the friend avatar.
                int sortType = sortContact.getSortType();
                if (sortType == 4) {
                    ImageLoader.getInstance().loadOnlineHeadIcon(sortContact.getHeadMd5(), sendContactsSelectHeaderWapper);
                } else if (sortType == 2) {
                    ImageLoader.getInstance().loadGroupAvatar(Group.normalizeAvatarPath(sortContact.getGroupName()),
                            sortContact.getSortLetter(), sortContact.getUpdateTime(), sendContactsSelectHeaderWapper);
                } else if (sortType == 3) {
                    ImageLoader.getInstance().loadTopicAvatar(Group.normalizeAvatarPath(sortContact.getGroupName()),
                            sortContact.getUpdateTime(), sendContactsSelectHeaderWapper);
                } else if (sortType == 8) {
                    ImageLoader.getInstance().loadResourceImageDefault(
                            R.drawable.meeting_head, sendContactsSelectHeaderWapper);
                } else {
                    ImageLoader.getInstance().loadFriendAvatar(sortContact.getHeadMd5(),
                            sortContact.getFriendId(), sendContactsSelectHeaderWapper);
                }
            }

            // The row is attached before addView so that anything reading the head once it is
            // added, such as onChildAdded, finds its row.
            sendContactsSelectHeaderWapper.setPosition(position);
            sendContactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
            sendContactsSelectHeaderWapper.setContactsSelectSort(sortContact);
            contactsSelectHeaderContainer.addView(sendContactsSelectHeaderWapper);
            sortContact.setSelected(true);
        }
    }

    /**
     * The rows rebuilt from the members keep the picks made: a picked row's head in the bottom bar
     * is handed its new row, which shows picked.
     */
    void keepPicks(ArrayList<ContactsSelectSort> sortList) {
        // Each selectable row looks for a head matching its friend id, or its number for phone
        // rows; rows without a head keep whatever pick state the rebuild gave them.
        for (ContactsSelectSort sort : sortList) {
            View picked = sort.isSelectable() ? getHeaderWapperByFriendId(sort) : null;
            if (picked != null) {
                ((ContactsSelectHeaderWapper) picked).setContactsSelectSort(sort);
                sort.setSelected(true);
            }
        }
    }

    /**
     * 通过friend id, 获取已经在添加区的ContactsSelectSort.
     */
    View getHeaderWapperByFriendId(ContactsSelectSort sort) {
        // Phone rows match by number, and a row with a null number never matches; other rows match
        // by friend id. The first match is returned, or null when the bar has none, so phone rows
        // sharing friend id -1 stay distinct.
        View retView = null;
        int childLength = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childLength; i++) {
            View v = contactsSelectHeaderContainer.getChildAt(i);
            if ((v instanceof ContactsSelectHeaderWapper && !sort.isTypeFiveToSeven()
                    && ((ContactsSelectHeaderWapper) v).getContactsSelectSort().getFriendId() == sort.getFriendId())
                    || (v instanceof ContactsSelectHeaderWapper && sort.isTypeFiveToSeven()
                    && sort.getPhoneNum() != null
                    && sort.getPhoneNum().equals(((ContactsSelectHeaderWapper) v).getContactsSelectSort().getPhoneNum()))) {
                retView = v;
                break;
            }
        }
        return retView;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_voip_topic_member_choose;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        // 标题获取并设置
        contactsLayout = (FrameLayout) this.findViewById(R.id.contacts_layout);
        navibarLayout = (NaviBar) this.findViewById(R.id.navibar_layout);
        letterSearchBar = (LetterSearchBar) this.findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) this.findViewById(R.id.letter_search_dialog);
        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
        // Inflated with no parent because it becomes the list header; the receipt parts and the
        // edit field are hidden, and a static text is shown, so tapping the box opens the search
        // overlay instead of typing here.
        searchLayout = LayoutInflater.from(this).inflate(R.layout.receipt_switch, null);
        searchLayout.findViewById(R.id.receipt_msg_switch_layout).setVisibility(View.GONE);
        searchLayout.findViewById(R.id.receipt_msg_text).setVisibility(View.GONE);
        searchBox = searchLayout.findViewById(R.id.search_box2);
        searchLayout.findViewById(R.id.search_edit).setVisibility(View.GONE);
        searchLayout.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context context) {
        // With no extras, every field keeps its default and notSelectableFriendsId stays null.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            contactsWithMeetings = getIntent().getParcelableArrayListExtra(KEY_CALL_CONTACT_MEETING);
            imid = data.getLong(KEY_IMID, 0);
            chatType = data.getInt(KEY_CHAT_TYPE, 0);
            callEntry = data.getInt(CALL_ENTRY, 0);
            fromWhere = data.getString("start_from_key", "");
            canSearchAll = data.getBoolean(CAN_SEARCH_ALL, true);

            long[] cannotSelectIds = data.getLongArray("key_cannot_select_friends");
            if (cannotSelectIds != null && cannotSelectIds.length != 0) {
                // The passed ids are copied with one extra slot for the current user: ids 11 and
                // 22 become 11, 22 and the own imid.
                notSelectableFriendsId = new long[cannotSelectIds.length + 1];
                System.arraycopy(cannotSelectIds, 0, notSelectableFriendsId, 0, cannotSelectIds.length);
                notSelectableFriendsId[notSelectableFriendsId.length - 1] = AccountManager.getInstance().getCurrentImid();
            } else {
                notSelectableFriendsId = new long[]{AccountManager.getInstance().getCurrentImid()};
            }
        }

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        // 字母搜索
        letterSearchBar.setTextView(letterSearchDialog);
        navibarLayout.setTitle(this.getResources().getString(R.string.contacts_select_title));
        // 初始化联系人选择相关信息
        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter, int index) {
                // Index 0 jumps to the search header and index 1 to the first row; other letters
                // use the adapter's first position for that section, where -1 means absent and
                // leaves the list alone.
                if (index == 0) {
                    listContacts.setSelection(0);
                } else if (index == 1) {
                    listContacts.setSelection(1);
                } else {
                    // 该字母首次出现的位置
                    int position = mContactsSelectAdapter.getPositionForSection(letter.charAt(0));
                    if (position != -1) {
                        listContacts.setSelection(position);
                    }
                }
            }
        });

        // Resets the static flag so this instance performs its own first remote request.
        startLoadRemote = false;
        firstLoadAndFirstReturn = true;
        contactsTimestamp = 0l;
        updateNaviteBar();
    }

    /**
     * 判断该好友是否在不可选列表中
     *
     * @return
     */
    boolean isContainCurrentItem(long friendId) {
        // Linear scan of the blocked ids, which always include the current user when extras were
        // present.
        boolean result = false;
        for (long id : notSelectableFriendsId) {
            if (id == friendId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 加载不可选联系人.
     *
     * @param sortList 联系人签表
     */
    void initCannotSelectContacts(ArrayList<ContactsSelectSort> sortList) {
        // For each blocked id only the first row with that friend id is marked, because of the
        // break.
        if (notSelectableFriendsId != null) {
            for (long i : notSelectableFriendsId) {
                int len = sortList.size();
                for (int j = 0; j < len; j++) {
                    ContactsSelectSort contactSelectSort = sortList.get(j);
                    if (contactSelectSort.getFriendId() == i) {
                        contactSelectSort.setSelectable(false);
                        break;
                    }
                }
            }

            mContactsSelectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Handler initHandler() {
        return contactsSelectHandler;
    }

    @Override
    protected void initListener(final Context context) {
        // The forward button closes the picker without passing any picks.
        navibarLayout.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);
        // 联系人选择完成
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CallSession session = InCallPresenter.getInstance().getCall();
                if (session == null) {
                    // The count is final here, so the test is a strict >. isBeyond checks before
                    // one more is added and uses >=. Outside a call, one slot is kept for the
                    // current user. In a call, the existing participants are subtracted: if
                    // maxConfMembers were 8 with 3 in the call, up to 5 more could be picked.
                    if (selectedIds.size() + phones.size() > CallSession.maxConfMembers - 1) {
                        CallSession.showMaxMembersTips();
                        return;
                    }
                } else {
                    if (selectedIds.size() + phones.size() > CallSession.maxConfMembers - session.countParticipants()) {
                        CallSession.showMaxMembersTips();
                        return;
                    }
                }

                // Recall mode reports the action, then creates a new multi-party call from the
                // picked ids, the matching meeting entries and the numbers.
                if (chatType == CHAT_TYPE_RECALL) {
                    RecordReportEntity recordReportEntity = new RecordReportEntity();
                    recordReportEntity.setOpt(2);
                    recordReportEntity.setOptParam(2);
                    recordReportEntity.setExtOpt(1);
                    BusinessReport.report(recordReportEntity);
                    ArrayList<ContactsWithMeeting> editMeetings = getContactsWithMeetingsByImids(selectedIds);
                    InCallPresenter.getInstance().createMultiCall(selectedIds, editMeetings, phones, callEntry);
                } else if (TextUtils.isEmpty(fromWhere)) {
                    // An empty fromWhere means a new call, which may offer the transfer choice.
                    processTransferCall(context);
                } else if ("start_from_value_chat_voice_multi".equals(fromWhere) || "start_from_value_chat_voice_multi_tg".equals(fromWhere)) {
                    // For the in-call invite entries a finished call only shows a toast, and the
                    // picker stays open.
                    if (session == null) {
                        ToastUtil.showToast(R.string.multi_conf_over);
                    } else {
                        // 在多方通话过程中点击加号，需要特殊处理
                        ArrayList<ContactsSelectSort> selectSorts = new ArrayList<>();
                        // The picked rows are read back from the heads, so rows added from search
                        // that are not in the list are included.
                        int num = contactsSelectHeaderContainer.getChildCount();
                        for (int i = 0; i < num; i++) {
                            View child = contactsSelectHeaderContainer.getChildAt(i);
                            if (child instanceof ContactsSelectHeaderWapper) {
                                selectSorts.add(((ContactsSelectHeaderWapper) child).getContactsSelectSort());
                            }
                        }
                        List<ContactsWithMeeting> editMeetings = getContactsWithMeetingsByContactsSelectSorts(selectSorts);
                        // Adds the picks to the running call, then closes the picker.
                        InCallPresenter.getInstance().addMembersToCall(selectedIds, editMeetings, phones, false);
                        VoipTopicMemberChooseActivity.this.finish();
                    }
                }
            }
        });

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When every member id is picked and no numbers beyond the preset ones, all heads
                // are removed; with 5 members, 5 ids and 2 of 2 preset numbers this branch runs.
                if (members != null && selectedIds.size() == members.size() && phones.size() == phoneOriginSize) {
                    navibarLayout.setBackTitle(getString(R.string.select_all));
                    mContactsSelectAdapter.selectAll();
                    for (ContactsSelectSort sort : mContactsSelectSort) {
                        View wapper = getHeaderWapperByFriendId(sort);
                        contactsSelectHeaderContainer.removeView(wapper);
                    }
                } else {
                    navibarLayout.setBackTitle(getString(R.string.select_no));
                    mContactsSelectAdapter.deselectAll();
                    // Otherwise all heads are cleared first and then one head is added per
                    // selectable, non-fixed row, so no row gets two heads.
                    for (ContactsSelectSort sort : mContactsSelectSort) {
                        View wapper = getHeaderWapperByFriendId(sort);
                        contactsSelectHeaderContainer.removeView(wapper);
                    }
                    int length = mContactsSelectSort.size();
                    for (int i = 0; i < length; i++) {
                        ContactsSelectSort sort = mContactsSelectSort.get(i);
                        if (sort.isSelectable() && !sort.isFixed()) {
                            addSelectedFriend(sort, i);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps only rows whose plat equals "vhbox", ignoring case, and turns each into an entry of
     * friend id, room id and display name.
     */
    List<ContactsWithMeeting> getContactsWithMeetingsByContactsSelectSorts(List<ContactsSelectSort> contactsSelectSorts) {
        List<ContactsWithMeeting> editMeetings = new ArrayList<>();
        for (ContactsSelectSort item : contactsSelectSorts) {
            if ("vhbox".equalsIgnoreCase(item.getPlat())) {
                editMeetings.add(new ContactsWithMeeting(item.getFriendId(), item.getRoomIdXp(), item.getDisplayName()));
            }
        }
        return editMeetings;
    }

    /**
     * Checks every intent entry against every picked id; with no intent entries the result is
     * empty.
     */
    ArrayList<ContactsWithMeeting> getContactsWithMeetingsByImids(List<Long> selectedIds) {
        ArrayList<ContactsWithMeeting> editMeetings = new ArrayList<>();
        if (contactsWithMeetings != null) {
            for (ContactsWithMeeting item : contactsWithMeetings) {
                for (long selectId : selectedIds) {
                    if (selectId == item.getDeviceId()) {
                        editMeetings.add(item);
                    }
                }
            }
        }
        return editMeetings;
    }

    /**
     * Without the eapp module flag the call starts directly; otherwise a list dialog offers item 0
     * for a direct call and item 1 for handing the picked ids to DeviceLinkageManager.
     */
    void processTransferCall(final Context context) {
        btnContactsSelect.setEnabled(true);
        boolean isShowList = EappManager.getInstance().isEappEnabled() && EappConfig.getInstance().isModuleEnabled("contact_selector_bottom");
        if (!isShowList) {
            callDirect();
            return;
        }

        String[] voiceCallList = getResources().getStringArray(R.array.voice_call_list);
        DialogManager.getInstance().showListDialog(context, getString(R.string.voice_call_list_title), voiceCallList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        callDirect();
                        break;
                    case 1:
                        // The guide appears only while the stored flag is 0; confirming sets it to
                        // 1, so later transfers skip the dialog.
                        if (PreferenceUtil.getHiboxGuideShown() == 0) {
                            DialogManager.getInstance().showAlertDialog(
                                    getString(R.string.transfer_to_hibox_guid_title),
                                    getString(R.string.transfer_to_hibox_guid_msg),
                                    getString(R.string.button_know2), new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            PreferenceUtil.setHiboxGuideShown(1);
                                            // source is set before transferToHibox on both
                                            // paths.
                                            DeviceLinkageManager.source = 5;
                                            DeviceLinkageManager.getInstance().transferToHibox(context, selectedIds, null);
                                            BusinessReport.reportHiboxTransfer(1);
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            // The right button closes the guide without
                                            // transferring.
                                            return true;
                                        }
                                    });
                        } else {
                            DeviceLinkageManager.source = 5;
                            DeviceLinkageManager.getInstance().transferToHibox(context, selectedIds, null);
                            BusinessReport.reportHiboxTransfer(1);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds the meeting list with the same "vhbox" filter as
     * getContactsWithMeetingsByContactsSelectSorts, starts the call for imid with the picks, then
     * closes the picker.
     */
    void callDirect() {
        ArrayList<ContactsSelectSort> sortSelectSorts = new ArrayList<>();
        int num = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < num; i++) {
            View v = contactsSelectHeaderContainer.getChildAt(i);
            if (v instanceof ContactsSelectHeaderWapper) {
                sortSelectSorts.add(((ContactsSelectHeaderWapper) v).getContactsSelectSort());
            }
        }
        List<ContactsWithMeeting> editMeetings = new ArrayList<>();
        for (ContactsSelectSort item : sortSelectSorts) {
            if ("vhbox".equalsIgnoreCase(item.getPlat())) {
                editMeetings.add(new ContactsWithMeeting(item.getFriendId(), item.getRoomIdXp(), item.getDisplayName()));
            }
        }
        InCallPresenter.getInstance().createCallWithOptions(imid, selectedIds, editMeetings, phones, callEntry, false);
        finish();
    }

    /**
     * 联系人搜索功能
     */
    void startSearch() {
        // The letter bar is hidden while the overlay is open; showAmEndProcessor shows it again.
        letterSearchBar.setVisibility(View.GONE);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // The contacts layout's top edge is passed so the overlay can place itself relative to it.
        float top = contactsLayout.getTop();

        // The controller is built once and reused on later searches; only its settings below are
        // applied again.
        if (searchListView == null) {
            searchListView = new SearchListController(this, rootLayout, contentLayout, top,
                    new SearchListController.SearchActionListener() {
                        @Override
                        public void onSearchTextChanged(String searchText) {
                            // Every text change searches validated friends and feeds results to
                            // the controller's own listener.
                            ContactLogic.getInstance().searchValidatedFriends(searchText, searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                            // Meeting hits use their bound imId as the id, so an unbound meeting
                            // has id 0 and is refused below.
                            GlobalSearchAdapter.ItemHolder holder = (GlobalSearchAdapter.ItemHolder) view.getTag();
                            //判断真实用户id和虚拟用户id
                            final long itemId =
                                    holder.type.equals("meetings") ? ((GlobalSearchAdapter.StaffHolder) holder).imId : holder.id;
                            //超过最大则不能选中
                            if (isBeyond()) {
                                return;
                            }

                            //判断是否在不可选列表中
                            if (isContainCurrentItem(itemId)) {
                                ToastUtil.showToast(R.string.error_callee_busy);
                                return;
                            }
                            //判断选中的是虚拟会议，并且没有绑定真正的id
                            if (holder.type.equals("meetings") && itemId == 0) {
                                Toast.makeText(VoipTopicMemberChooseActivity.this, R.string.meeting_search_nobind, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // An id already picked only shows a toast, and only when the contact
                            // is known locally.
                            if (selectedIds.contains(itemId)) {
                                Contact2 contact = ContactManager3.getInstance().getContact(itemId);
                                if (contact != null) {
                                    String str = String.format(
                                            getResources().getString(R.string.contacts_select_contain_current_friend),
                                            contact.getShowName());
                                    Toast.makeText(getApplication(), str, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                //判断所选用户是否已经在列表中，有的话就选中
                                boolean select = false;
                                int mContactsSelectSortNum = mContactsSelectSort.size();
                                // Marks every unpicked non-phone row with this id; select records
                                // whether any row matched.
                                for (int i = 0; i < mContactsSelectSortNum; i++) {
                                    ContactsSelectSort sort = mContactsSelectSort.get(i);
                                    if (!sort.isTypeFiveToSeven() && itemId == sort.getFriendId() && !sort.isSelected()) {
                                        sort.setSelected(true);
                                        select = true;
                                        addSelectedFriend(sort, i);
                                    }
                                }
                                if (canSearchAll) {
                                    if (!select) {
                                        // No matching row: a new row is built and given a head
                                        // directly, without being added to the list.
                                        ContactsSelectSort sort = new ContactsSelectSort();
                                        sort.setFriendId(itemId);
                                        sort.setHeadMd5(holder.avatar);
                                        if (holder.type.equals("staffs")) {
                                            GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) holder;
                                            sort.setDisplayName(staffHolder.name);
                                            sort.setBaiduId(staffHolder.baiduId);
                                            sort.setHeadMd5(staffHolder.headUrl);
                                            sort.setSortType(4);
                                            sort.setUpdateTime(AccountManager.getInstance().getCorpId());
                                        } else if (holder.type.equals("meetings")) {
                                            GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) holder;
                                            sort.setDisplayName(staffHolder.name);
                                            sort.setRoomIdXp(String.valueOf(staffHolder.id));
                                            sort.setPlat("vhbox");
                                            sort.setFriendId(staffHolder.imId);
                                            sort.setSortType(8);
                                            sort.setUpdateTime(AccountManager.getInstance().getCorpId());
                                        } else if (java.util.Objects.equals(holder.type, "hi_phone_contact")
                                                || java.util.Objects.equals(holder.type, "local_phone_contact")) {
                                            if (holder instanceof GlobalSearchAdapter.PhoneContactHolder) {
                                                GlobalSearchAdapter.PhoneContactHolder phoneHolder = (GlobalSearchAdapter.PhoneContactHolder) holder;
                                                sort.setDisplayName(
                                                        StringUtils2.isNotEmpty(phoneHolder.name) ? phoneHolder.name : phoneHolder.phoneNum);
                                                sort.setPhoneNum(phoneHolder.phoneNum);
                                                // Friend id -1 keeps phone rows from matching any
                                                // real friend id.
                                                sort.setFriendId(-1L);
                                                if (java.util.Objects.equals(holder.type, "hi_phone_contact")) {
                                                    sort.setSortType(6);
                                                } else {
                                                    sort.setSortType(7);
                                                }
                                                sort.setSelected(true);
                                                sort.setSelectable(false);
                                                // A number already shown in the bar stops the add
                                                // with a duplicate toast.
                                                int childCount = contactsSelectHeaderContainer.getChildCount();
                                                for (int i = 0; i < childCount; i++) {
                                                    View v = contactsSelectHeaderContainer.getChildAt(i);
                                                    if (v instanceof ContactsSelectHeaderWapper) {
                                                        ContactsSelectSort contactsSort = ((ContactsSelectHeaderWapper) v).getContactsSelectSort();
                                                        if (phoneHolder.phoneNum.equals(contactsSort.getPhoneNum())) {
                                                            Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate,
                                                                    Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Index 0 is used as the head's position because the row
                                        // has no place in the list.
                                        int index = 0;
                                        addSelectedFriend(sort, index);
                                    }
                                } else if (!select) {
                                    ToastUtil.showToast(getResources().getString(R.string.multi_conf_has_old_version));
                                }
                            }
                        }

                        @Override
                        public void onItemLongClick2(AdapterView<?> parent, View view, int position, long id) {

                        }

                        @Override
                        public void showAmEndProcessor() {
                            VoipTopicMemberChooseActivity.this.showAmEndProcessor();
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            VoipTopicMemberChooseActivity.this.hideAmEndProcessor();
                        }
                    });

        }
        // These settings are applied on every search, then the overlay opens with empty text.
        searchListView.setShowCancelButton(true);
        searchListView.setStaffSearchEnabled(true);
        searchListView.setMeetingSearchEnabled(true);
        searchListView.setStaffListFullHeight(true);
        searchListView.showSearchView("");
    }

    @Override
    protected void onStop() {
        // Finishing here means the picker does not return after leaving the screen, and picks in
        // progress are dropped.
        super.onStop();
        //页面不可见时关闭自己
        this.finish();
    }

    void hideAmEndProcessor() {
        // Drops the rule placing the content above the bottom bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp);
    }

    void showAmEndProcessor() {
        // Restores the layout under the bottom bar, sets the adapter again, reapplies the blocked
        // ids and shows the letter bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(lp);
        listContacts.setAdapter(mContactsSelectAdapter);
        initCannotSelectContacts(mContactsSelectSort);
        letterSearchBar.setVisibility(View.VISIBLE);
    }

    /**
     * 选择是否已经超过最大
     *
     * @return true:超过最大人数  false:小于最大值
     */
    boolean isBeyond() {
        // Called before each pick from a row tap or a search hit; every refusal shows the tip and
        // returns true.
        CallSession s = InCallPresenter.getInstance().getCall();
        if (s == null) {
            // The test is >= because it runs before the next pick is added. With maxConfMembers 8
            // and no call, the 7th pick is refused once 7 are already chosen.
            if (selectedIds.size() + phones.size() >= CallSession.maxConfMembers - 1) {
                CallSession.showMaxMembersTips();
                return true;
            }
        } else {
            if (selectedIds.size() + phones.size() >= CallSession.maxConfMembers - s.countParticipants()) {
                CallSession.showMaxMembersTips();
                return true;
            }
        }

        // This is a second limit after the call-based one. Multi-party chat entries allow
        // maxConfMembers, and every other entry allows one less.
        int maxValue = CallSession.maxConfMembers - 1;
        if ("start_from_value_chat_voice_multi".equals(fromWhere) || "start_from_value_chat_voice_multi_tg".equals(fromWhere)) {
            maxValue = CallSession.maxConfMembers;
        }

        // Binds only when it is tighter than the call limit: with maxConfMembers 8 and a call of 0
        // participants the call check refuses at 8 picks, while this one refuses at 7 for a
        // non-multi entry.
        if (selectedIds.size() + phones.size() >= maxValue) {
            CallSession.showMaxMembersTips();
            return true;
        }
        return false;
    }

    /**
     * 加载群成员列表
     */
    void loadMembers() {
        // Runs both on the task's background thread and on the UI thread from refreshOnUI. In
        // recall mode, preset ids whose contact is not found locally are skipped, and without an
        // id array members keeps its earlier value.
        if (chatType == CHAT_TYPE_RECALL) {
            final long[] selectedFriendIds = getIntent().getLongArrayExtra("key_default_select_friends");
            phones = getIntent().getStringArrayListExtra("key_default_select_phone");
            phoneOriginSize = phones.size();
            if (selectedFriendIds != null) {
                members = new ArrayList<>();
                for (Long id : selectedFriendIds) {
                    Contact2 contact = ContactManager3.getInstance().getContact(id);
                    if (contact != null) {
                        members.add(contact);
                    }
                }
            }
        } else {
            members = ContactsSelectGroupLogic.getInstance().getGroupMembers(imid, chatType);
        }
    }

    /**
     * 异步任务，将数据的操作（标签收集）放在后台操作
     */
    static class GroupAtDataTask extends AsyncTask<Void, Void, ArrayList<ContactsSelectSort>> {

        //使用弱引用解决内存泄漏问题
        private final WeakReference<VoipTopicMemberChooseActivity> activityRef;

        /**
         * Holds the activity weakly so a pending task does not keep it alive after it closes.
         */
        GroupAtDataTask(VoipTopicMemberChooseActivity activity) {
            this.activityRef = new WeakReference<VoipTopicMemberChooseActivity>(activity);
        }

        @Override
        protected ArrayList<ContactsSelectSort> doInBackground(Void... params) {
            // Returns null when the activity is gone; onPostExecute then does nothing.
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {

                return activity.updateGroupAtMemberBg();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsSelectSort> targetList) {
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onUpdateGroupAtMemberComplete(targetList);
            }
        }
    }

    /**
     * 后台操作群成员赋值，分组相关信息
     *
     * @return 群成员标签列表
     */
    ArrayList<ContactsSelectSort> updateGroupAtMemberBg() {
        // Builds rows from the members, then one row per picked number from a snapshot taken under
        // the lock. A number found in ContactManager is shown by name, or the number if the name
        // is empty, as type 6 when the entity type is 2 and type 7 otherwise; an unknown number is
        // shown as itself with type 5.
        loadMembers();
        ArrayList<ContactsSelectSort> sortList = ContactsSelectGroupLogic.getInstance().toSelectSorts(members);
        List<String> phoneSnapshot;
        synchronized (selectedIds) {
            phoneSnapshot = new ArrayList<>(phones);
        }
        for (String phoneNumber : phoneSnapshot) {
            ContactsSelectSort sort = new ContactsSelectSort();
            sort.setPhoneNum(phoneNumber);
            sort.setSelectable(true);
            ContactEntity entity = ContactManager.getInstance().findByPhone(phoneNumber);
            if (entity != null) {
                if (StringUtils2.isNotEmpty(entity.getName())) {
                    phoneNumber = entity.getName();
                }
                sort.setDisplayName(phoneNumber);

                if (entity.getType() == 2) {
                    sort.setSortType(6);
                } else {
                    sort.setSortType(7);
                }
            } else {
                sort.setDisplayName(phoneNumber);
                sort.setSortType(5);
            }
            sortList.add(sort);
        }

        // Self and call members are appended before the letters and the sort, so they take their
        // place in the sorted list.
        addMembersShouldBeShow(sortList);
        filledDataByContacts(sortList);
        Collections.sort(sortList, pinyinComparator);
        return sortList;
    }

    /**
     * 后台处理群成员赋值完毕后的前台默认群成员赋值、初始化
     *
     * @param targetList 后台填完数据的list
     */
    void onUpdateGroupAtMemberComplete(ArrayList<ContactsSelectSort> targetList) {
        // 获取群成员列表
        if (chatType == CHAT_TYPE_RECALL) {
            // Recall mode marks every row picked, and gives every row a head except the own
            // non-phone row; the heads fill selectedIds and phones through onChildAdded.
            final int defaultSortSize = targetList.size();
            for (int i = 0; i < defaultSortSize; i++) {
                ContactsSelectSort item = targetList.get(i);
                //所有人都默认选中
                item.setSelected(true);
                if (item.isTypeFiveToSeven() || item.getFriendId() != AccountManager.getInstance().getCurrentImid()) {
                    addSelectedFriend(item, i);
                }
            }
        }

        // The rest mirrors refreshOnUI: bar visibility, blocked ids, kept picks, adapter and
        // toggle.
        mContactsSelectSort = targetList;
        if (mContactsSelectSort.size() < 1) {
            letterSearchBar.setVisibility(View.GONE);
        } else {
            letterSearchBar.setVisibility(View.VISIBLE);
        }
        initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
        initCannotSelectContacts(mContactsSelectSort);
        keepPicks(mContactsSelectSort);
        mContactsSelectAdapter.setContacts(mContactsSelectSort);
        updateNaviteBar();
        Group group = GroupLogic.getInstance().getGroup(imid);
        if (group != null) {
            // A known group titles the page with its name and member count; otherwise a fixed
            // title is used.
            navibarLayout.setTitle(processTopicName(group.getDisplayName()));
        } else {
            navibarLayout.setTitle(this.getResources().getString(R.string.contacts_select_title));
        }
        // After the remote request, an empty member list shows a dialog whose button closes the
        // picker, unless a dialog is already showing; the first completion sends the request
        // instead.
        if (startLoadRemote && (members == null || members.isEmpty())) {
            if (!DialogManager.getInstance().isDialogShowing(this)) {
                DialogManager.getInstance().showAlertDialog(null, getString(R.string.call_multi_only_one),
                        getString(R.string.button_know), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                finish();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        }, false);
            }
        } else if (!startLoadRemote) {
            // 远程更新
            initGroupAtDataFromRemote();
            startLoadRemote = true;
        }
    }

    /**
     * 处理讨论组的名字
     *
     * @param sourceName 源名字
     * @return 转换后的str
     */
    String processTopicName(String sourceName) {
        // Names longer than 7 characters are cut to 7 plus the ellipsis text, then the count text
        // for members.size() + 1 is appended: "ABCDEFGHIJ" with 4 members gives "ABCDEFG", the
        // ellipsis and the text for 5.
        StringBuilder titleBuilder = new StringBuilder();
        if (StringUtils2.isNotEmpty(sourceName) && sourceName.length() > 7) {
            titleBuilder.append(sourceName, 0, 7);
            titleBuilder.append(getString(R.string.topic_sys_message_ellipsis));
        } else {
            titleBuilder.append(sourceName);
        }
        titleBuilder.append(getString(R.string.topic_member_num, (members.size() + 1)));
        return titleBuilder.toString();
    }

    //更新navigation全选、全不选
    void updateNaviteBar() {
        // The select-all toggle is hidden when members is null, when members reach maxConfMembers,
        // and when inviting into a multi-party call.
        if (members == null || members.size() >= CallSession.maxConfMembers
                || "start_from_value_chat_voice_multi".equals(fromWhere)
                || "start_from_value_chat_voice_multi_tg".equals(fromWhere)) {
            navibarLayout.setBackVisibility(View.GONE);
            return;
        }
        navibarLayout.setBackVisibility(View.VISIBLE);
        // The label compares picks with member count: 4 members with 3 ids and 1 number give 4, so
        // the select-none title shows.
        if (selectedIds.size() + phones.size() == members.size()) {
            navibarLayout.setBackTitle(getString(R.string.select_no));
        } else {
            navibarLayout.setBackTitle(getString(R.string.select_all));
        }
    }

    /**
     * 为联系人list添加本人
     * 添加通话人
     */
    void addMembersShouldBeShow(ArrayList<ContactsSelectSort> sortList) {
        // Appends the current user as a picked, unselectable row; outside recall mode during a
        // call, each visible call member is appended as a picked, unselectable type 5 row named by
        // its number, so they cannot be picked again.
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        ContactsSelectSort senderSortContact = new ContactsSelectSort();
        senderSortContact.setDisplayName(userInfo.getDisplayName());
        senderSortContact.setFriendId(userInfo.imid);
        senderSortContact.setHeadMd5(userInfo.head);
        senderSortContact.setSelected(true);
        senderSortContact.setSelectable(false);
        sortList.add(senderSortContact);
        if (chatType != CHAT_TYPE_RECALL && InCallPresenter.getInstance().getCall() != null) {
            ArrayList<ConferenceMember> callMembers = InCallPresenter.getInstance().getCall().getVisibleMembers();
            if (callMembers != null) {
                for (ConferenceMember callMember : callMembers) {
                    ContactsSelectSort sort = new ContactsSelectSort();
                    sort.setDisplayName(callMember.phoneNumber);
                    sort.setFriendId(callMember.imid);
                    sort.setSortType(5);
                    sort.setSelected(true);
                    sort.setSelectable(false);
                    sortList.add(sort);
                }
            }
        }
    }

    /**
     * Static with a weak reference, so messages still queued do not keep a closed activity;
     * messages go on to handleMessage only while the activity is reachable.
     */
    private static class ActivityHandler extends Handler {

        //使用弱引用解决内存泄漏问题
        private final WeakReference<VoipTopicMemberChooseActivity> activityRef;

        ActivityHandler(VoipTopicMemberChooseActivity activity) {
            this.activityRef = new WeakReference<VoipTopicMemberChooseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoipTopicMemberChooseActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
