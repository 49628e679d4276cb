/*
 * Shows a list of phone contacts and lets the user open one, share one, or pick several for a
 * voice call, depending on how the activity was started. The "contact_type" extra chooses between
 * the app's own phone-contact cache and the device's contacts, which are loaded on a pool thread
 * and copied into the adapter's list on the main thread. In picker mode, mContactsSelectSortList
 * is kept in step with the header views in contactsSelectHeaderContainer. addSelectedFriend adds a
 * header view, the listener callbacks registered on the container then update the list, and
 * onChildNumChanged refreshes the confirm button and the result intent. The confirm button sends
 * the selection to a new call, to the current call or to device linkage, according to
 * "start_from". A search overlay, created on the first tap, sends its picks down the same open,
 * share and select paths.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ContactsQueryUtil;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.woozzu.android.widget.IndexableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the child-change listener of its own header container, so every header view added or
 * removed in picker mode also updates the selection list and the confirm button.
 */
public class PhoneContactActivity extends BaseActivity implements ContactsSelectHeaderContainer.ChildChangeListener {
    private static final String TAG = "PhoneContactActivity";
    /**
     * Value of the "contact_type" extra, and its default, that loads contacts from
     * ContactManager's cache.
     */
    public static final int HI_PHONE_CONTACT = 0;
    /**
     * Value of the "contact_type" extra that loads the device's contacts through ContactsQueryUtil
     * and hides the add-contact button.
     */
    public static final int LOCAL_PHONE_CONTACT = 1;
    public static final int REQUEST_CODE_FOR_PHONE_CONTACT = 2;
    /**
     * Result code set on every change to the selection, together with an intent that carries the
     * current list under "select_contact".
     */
    public static final int RESPONSE_PHONE_CONTACT_CODE_OK = 1;
    /**
     * Result code set just before finishing, after a call has been started or members have been
     * added to the current call.
     */
    public static final int RESPONSE_PHONE_CONTACT_CODE_FINISH = 2;
    /**
     * Current selection in picker mode. The same list object is given to the adapter so it can
     * show checks, so it must be changed in place, not replaced, once the adapter exists.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSortList;
    /**
     * Final list owned by the activity and shown by the adapter. It is only cleared and refilled
     * on the main thread, in onRefreshPhoneContactsListDataComplete.
     */
    final List<ContactEntity> mListData = new ArrayList<ContactEntity>();
    /**
     * Written on the pool thread and read on the main thread. volatile makes the list that was
     * fully built before assignment visible to the reader.
     */
    volatile List<ContactEntity> mLoadedListData;
    ContactsAdapter mAdapter;
    RelativeLayout mainLayout;
    /**
     * Null means plain browsing. The five voice values listed in initParam switch on picker mode.
     */
    String startFrom;
    int phoneContactType;
    LinearLayout emptyView;
    LinearLayout localEmptyView;
    Button addPhoneContact;
    IndexableListView mListView;
    SelectParameters mSelectParameters;
    /**
     * True only when a "parameters" parcelable was passed, which is also the only time
     * mSelectParameters is set.
     */
    boolean isFromShareVcard;
    /**
     * Picker mode: rows have checkboxes, taps toggle selection, and the bottom bar with the
     * confirm button is shown.
     */
    boolean isFromMenuVoice;
    /**
     * Created while the activity is being constructed, so it is bound to the looper of that
     * thread.
     */
    private final Handler handler = new PhoneContactHandler(this);

    private NaviBar naviBar;

    private LinearLayout bottomLayout;
    private HorizontalSmoothScrollView contactsSelectScroll;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private Button btnContactsSelect;
    private TextView searchTv;
    RelativeLayout mainFrame;
    LinearLayout mainPage;
    /**
     * Created lazily on the first search tap and reused afterwards. It is null until then, which
     * onBackPressed relies on.
     */
    SearchListController searchListView;
    /**
     * Count from the "member_num" extra, defaulting to 0. It is added to the selection size when
     * checking the member limit for the chat-voice starts.
     */
    private int memberNum;

    /**
     * Set only when getSecondActivity returns a SelectActivity. select() does nothing without it.
     */
    SelectActivity selectActivity;

    /**
     * Called by PhoneContactHandler with each message it receives. Any message other than the
     * reload request is ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // request to reload the phone contact list
            case 131136:
                refreshPhoneContactsListData();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Runs on a pool thread from RefreshPhoneContactsTask. It stores the loaded contacts in
     * mLoadedListData and returns how many were loaded; a null result from sorting counts as 0.
     */
    int refreshPhoneContactsListDataBg() {
        List<ContactEntity> phoneContacts = new ArrayList<ContactEntity>();
        // If the type matches neither constant, phoneContacts stays an empty list and the result
        // is 0.
        if (phoneContactType == HI_PHONE_CONTACT) {
            List<ContactEntity> cacheFriends = ContactManager.getInstance().getContacts();
            phoneContacts = ContactManager.getInstance().sortContacts(cacheFriends);
        } else if (phoneContactType == LOCAL_PHONE_CONTACT) {
            List<ContactEntity> locals = ContactsQueryUtil.getPhoneContacts(this);
            phoneContacts = ContactManager.getInstance().sortContacts(locals);
        }
        int size = 0;
        if (phoneContacts != null) {
            size = phoneContacts.size();
        }
        // Always a new list that is filled before it is published, so the main thread never sees a
        // list that is still being changed.
        List<ContactEntity> loaded = new ArrayList<ContactEntity>();
        if (size > 0) {
            loaded.addAll(phoneContacts);
        }
        mLoadedListData = loaded;
        return size;
    }

    void onRefreshPhoneContactsListDataComplete(int size) {
        // The size from the loaded list wins over the argument. For example, with 12 loaded
        // entries, size becomes 12 whatever the task returned.
        List<ContactEntity> loaded = mLoadedListData;
        // mListData is the adapter's own list, so it is refilled in place rather than replaced.
        mListData.clear();
        if (loaded != null) {
            mListData.addAll(loaded);
            size = loaded.size();
        }
        // An empty result hides both the list and the search bar and shows the empty view that
        // matches the contact type.
        if (size <= 0) {
            mListView.setVisibility(View.GONE);
            if (phoneContactType == HI_PHONE_CONTACT) {
                emptyView.setVisibility(View.VISIBLE);
                localEmptyView.setVisibility(View.GONE);
                findViewById(R.id.search_phone_contact).setVisibility(View.GONE);
            } else if (phoneContactType == LOCAL_PHONE_CONTACT) {
                localEmptyView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                findViewById(R.id.search_phone_contact).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.search_phone_contact).setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            localEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Hands the same list back to the adapter before notifying it, so the adapter is
            // pointed at mListData even if it was built around another list.
            mAdapter.setData(mListData);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPhoneContactsListData() {
        // Each call creates a fresh task that reports back to this activity through a weak
        // reference.
        RefreshPhoneContactsTask task = new RefreshPhoneContactsTask(this);
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so the
        // load does not wait behind other serial tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the activity weakly so a load still in progress does not keep a closed activity in
     * memory.
     */
    static class RefreshPhoneContactsTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<PhoneContactActivity> activityRef;

        RefreshPhoneContactsTask(PhoneContactActivity a) {
            activityRef = new WeakReference<PhoneContactActivity>(a);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            PhoneContactActivity activity = activityRef.get();
            // Null only when the activity has already been collected. A cleared weak reference
            // stays cleared, so onPostExecute then finds no activity and never unboxes the null.
            return activity != null ? activity.refreshPhoneContactsListDataBg() : null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            LogUtil.d(TAG, "onPostExecute size: " + result);
            PhoneContactActivity activity = activityRef.get();
            if (activity != null) {
                activity.onRefreshPhoneContactsListDataComplete(result);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_contact;
    }

    @Override
    protected void initView(Context context) {
        naviBar = findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
        mListView = findViewById(R.id.phone_contact_list);
        // Fast scroll on the indexable list lets the user jump by section.
        mListView.setFastScrollEnabled(true);
        mListView.setFadingEdgeLength(0);
        mListView.setDivider(null);
        emptyView = findViewById(R.id.no_phone_contact);
        localEmptyView = findViewById(R.id.no_local_phone_contact);
        addPhoneContact = findViewById(R.id.phone_contact_add);
        bottomLayout = findViewById(R.id.bottom_layout);
        contactsSelectScroll = findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = findViewById(R.id.btn_contacts_select);
        btnContactsSelect.setText(R.string.capture_call);
        searchTv = findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);
        // The real search field is hidden. search_tv is only a tap target that opens the search
        // overlay.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        // The search bar container. Its top position is later used as the anchor for the overlay,
        // and it is hidden when the list is empty.
        mainLayout = findViewById(R.id.search_phone_contact);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        mContactsSelectSortList = intent.getParcelableArrayListExtra("select_contact");
        startFrom = intent.getStringExtra("start_from");
        memberNum = intent.getIntExtra("member_num", 0);
        phoneContactType = intent.getIntExtra("contact_type", HI_PHONE_CONTACT);

        // Preselected entries are re-added with init set to true. This skips the duplicate and
        // limit checks in addSelectedFriend but not the in-call check.
        if (mContactsSelectSortList != null && mContactsSelectSortList.size() > 0) {
            btnContactsSelect.setEnabled(true);
            int count = mContactsSelectSortList.size();
            for (int index = 0; index < count; index++) {
                ContactsSelectSort item = mContactsSelectSortList.get(index);
                addSelectedFriend(item, index, true);
            }
        } else if (mContactsSelectSortList == null) {
            mContactsSelectSortList = new ArrayList<ContactsSelectSort>();
        }

        BaseBridgeActivity activity = getSecondActivity();
        if (activity instanceof SelectActivity) {
            selectActivity = (SelectActivity) activity;
        }

        Bundle data = intent.getExtras();
        // The presence of a "parameters" parcelable alone switches the activity into share mode.
        if (data != null && data.getParcelable("parameters") != null) {
            mSelectParameters = data.getParcelable("parameters");
            isFromShareVcard = true;
        }

        if (startFrom == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Plain browsing uses an adapter without a selection list, so rows show no checkboxes.
            mAdapter = new ContactsAdapter(this, mListData);
            naviBar.setForwardVisibility(View.VISIBLE);
        } else {
            if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                    || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                isFromMenuVoice = true;
                bottomLayout.setVisibility(View.VISIBLE);
                // The adapter shares mContactsSelectSortList, so rows show as checked for every
                // entry in the selection.
                mAdapter = new ContactsAdapter(this, mListData, mContactsSelectSortList);
                mAdapter.setCheckBoxVisible(true);
                naviBar.setForwardVisibility(View.GONE);
            }
        }

        // Local device contacts cannot be added from here, so the forward button is hidden and
        // disabled.
        if (phoneContactType == LOCAL_PHONE_CONTACT) {
            naviBar.setTitle(getString(R.string.local_phone_num));
            naviBar.setForwardVisibility(View.GONE);
            naviBar.setForwardEnable(false);
        }

        if (isFromShareVcard) {
            if (mSelectParameters != null && mSelectParameters.getTitle() != null) {
                naviBar.setTitle(mSelectParameters.getTitle());
            }
            naviBar.setForwardVisibility(View.GONE);
        }
        mListView.setAdapter(mAdapter);

        // First load. Later reloads come from handleMessage.
        refreshPhoneContactsListData();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchPhoneContactClick();
            }
        });

        // Both the forward button and the empty-view button open AddPhoneContactActivity, but only
        // while the network is connected. Otherwise they show a network-failure toast.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isConnected()) {
                    ToastUtil.showToast(R.string.chat_net_fail);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddPhoneContactActivity.class);
                    startActivity(intent);
                }
            }
        });
        addPhoneContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isConnected()) {
                    ToastUtil.showToast(R.string.chat_net_fail);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddPhoneContactActivity.class);
                    startActivity(intent);
                }
            }

        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In picker mode a tap toggles the row. A selected row is removed by taking its
                // header view out of the container, which makes onChildRemoved drop it from the
                // list. An unselected row is built into a selection entry and added.
                if (isFromMenuVoice) {
                    if (mAdapter.isContactSelected(position)) {
                        // Rows are matched to headers by their first cellphone number, the same
                        // number initContactsSelectSort stores.
                        View contRemoveView = getHeaderWapperByPhoneNum(mListData.get(position).getCellphone()[0]);
                        if (contRemoveView != null) {
                            contactsSelectHeaderContainer.removeView(contRemoveView);
                        }
                    } else {
                        ContactsSelectSort sort = initContactsSelectSort(mListData.get(position));
                        addSelectedFriend(sort, 1, false);
                    }
                } else if (isFromShareVcard) {
                    // Share mode returns the row's first number with flag 11. Plain mode opens the
                    // detail page for that number.
                    select(mListData.get(position).getCellphone()[0], 11);
                } else {
                    gotoPhoneContactDetail(mListData.get(position).getCellphone()[0]);
                }
            }
        });

        contactsSelectHeaderContainer.setOnChildChangedNotify(this);
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A friend id of -1 marks an entry that is only a phone number. For example, a
                // selection holding friend 42 and one number-only entry gives imids [42] and
                // phonenumbers containing that number.
                List<Long> imids = new ArrayList<Long>();
                List<String> phonenumbers = new ArrayList<String>();
                if (mContactsSelectSortList != null) {
                    for (ContactsSelectSort item : mContactsSelectSortList) {
                        if (item.getFriendId() != -1L) {
                            imids.add(item.getFriendId());
                        } else {
                            phonenumbers.add(item.getPhoneNum());
                        }
                    }
                }

                if (startFrom != null) {
                    if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
                        // The menu-voice start asks how to place the call and leaves the activity
                        // open until an option is chosen.
                        processCall(mContactsSelectSortList, phonenumbers);
                    } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                            || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                            || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                        List<ContactsWithMeeting> meetingList = getContactsWithMeetingsByContactsSelectSorts(mContactsSelectSortList);
                        // The chat-voice starts add the selection to the current call and close
                        // with RESPONSE_PHONE_CONTACT_CODE_FINISH.
                        InCallPresenter.getInstance().addMembersToCall(imids, meetingList, phonenumbers, false);
                        setResult(RESPONSE_PHONE_CONTACT_CODE_FINISH);
                        finish();
                    } else if (startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                        // The device-linkage start only stores the selection and auto-dial in
                        // DeviceLinkageManager, and the activity stays open.
                        DeviceLinkageManager.source = 5;
                        DeviceLinkageManager.getInstance().setImids(imids);
                        DeviceLinkageManager.getInstance().setPhoneNumbers(phonenumbers);
                        DeviceLinkageManager.getInstance().setAutoDial(true);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the search overlay's root view is found inside mainFrame, back closes the search
        // instead of leaving the activity.
        if (mainFrame != null && mainFrame.findViewById(R.id.layout_root) != null && searchListView != null) {
            searchListView.hideSearchViewNow();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a number-only selection entry from a list row. The entity must have at least one
     * cellphone number, because the first one is used as both the key and the fallback name.
     */
    ContactsSelectSort initContactsSelectSort(ContactEntity entity) {
        String[] phones = entity.getCellphone();
        String displayName = phones[0];
        String name = entity.getName();
        // The name wins over the number only when it is not empty. For example, an entry with an
        // empty name and number "10086" is displayed as "10086".
        if(StringUtils2.isNotEmpty(name)){
            displayName = name;
        }

        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setDisplayName(displayName);
        sort.setPhoneNum(phones[0]);
        sort.setFriendId(-1L);
        // Entity type 1 maps to sort type 7 and type 2 to sort type 6. Any other type keeps the
        // entry's default sort type.
        if (entity.getType() == 1) {
            sort.setSortType(7);
        } else if (entity.getType() == 2) {
            sort.setSortType(6);
        }
        sort.setSelected(true);
        // Marked selected but not selectable, as picked-in-place entries are.
        sort.setSelectable(false);
        return sort;
    }

    /**
     * Option 0 places the call here and finishes the activity; option 1 hands the selection over
     * to DeviceLinkageManager.transferToHibox.
     */
    void processCall(final ArrayList<ContactsSelectSort> sorts,
                     final List<String> phoneNums) {
        // Friend ids are collected through DeviceLinkageManager for both options.
        final List<Long> callIds = DeviceLinkageManager.getInstance().collectImids(sorts);
        final String[] strSelect = getResources().getStringArray(R.array.voice_call_list);
        DialogManager.getInstance().showListDialog(
                this, getString(R.string.voice_call_list_title), strSelect, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        switch (position) {
                            case 0:
                                // Exactly one friend and no numbers gives a two-party call,
                                // through the room id when the entry's platform is "vhbox".
                                // Exactly one number and no friends calls that number. Anything
                                // else, for example two friends and one number, starts a
                                // multi-party call.
                                if (callIds.size() == 1 && phoneNums.size() == 0) {
                                    ContactsSelectSort sort = sorts.get(0);
                                    if ("vhbox".equalsIgnoreCase(sort.getPlat())) {
                                        ContactsWithMeeting contact = new ContactsWithMeeting(sort.getFriendId(),
                                                sort.getRoomIdXp(), sort.getDisplayName());
                                        InCallPresenter.getInstance().createDoubleCallWithContact(contact, 11);
                                    } else {
                                        InCallPresenter.getInstance().createDoubleCallByImid(callIds.get(0), 11);
                                    }
                                } else if (callIds.size() == 0 && phoneNums.size() == 1) {
                                    InCallPresenter.getInstance().createDoubleStrange(phoneNums.get(0), 11);
                                } else {
                                    List<ContactsWithMeeting> meetingList = getContactsWithMeetingsByContactsSelectSorts(sorts);
                                    InCallPresenter.getInstance().createMultiCall(callIds, meetingList, phoneNums, 11);
                                }
                                setResult(RESPONSE_PHONE_CONTACT_CODE_FINISH);
                                finish();
                                break;
                            case 1:
                                // The first transfer shows a guide dialog. Only its left callback
                                // records the guide as shown and transfers. The right callback
                                // closes the dialog without transferring, so the guide appears
                                // again next time.
                                if (PreferenceUtil.getHiboxGuideShown() == 0) {
                                    DialogManager.getInstance().showAlertDialog(getString(R.string.transfer_to_hibox_guid_title),
                                            getString(R.string.transfer_to_hibox_guid_msg),
                                            getString(R.string.button_know2), new DialogManager.DialogCallback() {

                                                @Override
                                                public boolean rightLogic() {
                                                    return true;
                                                }

                                                @Override
                                                public boolean leftLogic() {
                                                    PreferenceUtil.setHiboxGuideShown(1);
                                                    // The source is set to 5 before transferring, as the
                                                    // device-linkage branch of the confirm button also
                                                    // does.
                                                    DeviceLinkageManager.source = 5;
                                                    DeviceLinkageManager.getInstance().transferToHibox(PhoneContactActivity.this, callIds, phoneNums);
                                                    BusinessReport.reportHiboxTransfer(1);
                                                    return true;
                                                }
                                            });
                                } else {
                                    DeviceLinkageManager.source = 5;
                                    DeviceLinkageManager.getInstance().transferToHibox(PhoneContactActivity.this, callIds, phoneNums);
                                    BusinessReport.reportHiboxTransfer(1);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
    }

    List<ContactsWithMeeting> getContactsWithMeetingsByContactsSelectSorts(
            List<ContactsSelectSort> sorts) {
        List<ContactsWithMeeting> contactsWithMeetings = new ArrayList<ContactsWithMeeting>();
        for (ContactsSelectSort contactsSelectSort : sorts) {
            if ("vhbox".equalsIgnoreCase(contactsSelectSort.getPlat())) {
                contactsWithMeetings.add(new ContactsWithMeeting(contactsSelectSort.getFriendId(),
                        contactsSelectSort.getRoomIdXp(), contactsSelectSort.getDisplayName()));
            }
        }
        return contactsWithMeetings;
    }

    /**
     * Checks run in order: duplicate number (new picks of sort types 5 to 7 only), number already
     * in the current call, then the member limit. The first failure shows a toast or tip and
     * returns without adding. On success a header view is added, and the container's onChildAdded
     * callback appends the entry to the list.
     */
    void addSelectedFriend(ContactsSelectSort contactsSelectSort, int index, boolean init) {
        int sortType = contactsSelectSort.getSortType();
        if (!init && (sortType == 5 || sortType == 6 || sortType == 7)) {
            for (ContactsSelectSort sort : mContactsSelectSortList) {
                // A new pick is refused when its number equals that of any selected entry of types
                // 5 to 7, as reported by isTypeFiveToSeven.
                if (sort.isTypeFiveToSeven() && contactsSelectSort.getPhoneNum().equals(sort.getPhoneNum())) {
                    Toast.makeText(getApplication(), getResources().getString(R.string.select_existed_phone_num),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        CallSession callProperty = InCallPresenter.getInstance().getCall();
        if (callProperty != null) {
            List<ConferenceMember> members = callProperty.getMembers();
            if (members != null) {
                for (ConferenceMember member : members) {
                    // A number that equals the phoneNumber or mobile of a member already in
                    // the call is refused, even during the initial fill.
                    if (member.isInCall() && contactsSelectSort.getPhoneNum() != null
                            && ((StringUtils2.isNotEmpty(member.phoneNumber) && contactsSelectSort
                            .getPhoneNum().equals(member.phoneNumber))
                            || (StringUtils2.isNotEmpty(member.mobile) && contactsSelectSort
                            .getPhoneNum().equals(member.mobile)))) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.select_incall_phone_num),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        if (!init && startFrom != null) {
            if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                    || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                // These starts keep one place free in the limit. For example, if maxConfMembers
                // were 8, a pick with 7 entries already selected would be refused.
                if (mContactsSelectSortList.size() >= (CallSession.maxConfMembers - 1)) {
                    CallSession.showMaxMembersTips();
                    return;
                }
            } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                // Members already in the chat call count toward the limit. For example, with
                // maxConfMembers 8 and memberNum 5, three picks are allowed and the fourth is
                // refused, since 3 + 5 >= 8.
                if (mContactsSelectSortList.size() + memberNum >= CallSession.maxConfMembers) {
                    CallSession.showMaxMembersTips();
                    return;
                }
            }
        }

        // Each header is a square of size hw_1, spaced by a left margin of px_15.
        int px1 = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams headerParam =
                new LinearLayout.LayoutParams(px1, px1);

        headerParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);

        ContactsSelectHeaderWapper header = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer, true);
        header.setLayoutParams(headerParam);
        if (sortType == 5) {
            String phoneNum = contactsSelectSort.getPhoneNum();
            // Sort type 5 keys its avatar on the last four digits. For example, "13800001234"
            // becomes "1234", shorter numbers are kept whole, and null becomes "".
            if (phoneNum != null && phoneNum.length() >= 4) {
                phoneNum = phoneNum.substring(phoneNum.length() - 4);
            }
            if (phoneNum == null) {
                phoneNum = "";
            }
            ImageLoader.getInstance().loadContactAvatar(header, phoneNum, R.drawable.ic_default_headicon1);
        } else if (sortType == 6 || sortType == 7) {
            // Types 6 and 7 draw an abbreviation of the display name, or of the number when the
            // name is empty, over different default icons.
            ImageLoader.getInstance().loadContactAvatar(header, NameAbbreviator.abbreviateName(StringUtils2.isNotEmpty(contactsSelectSort.getDisplayName()) ? contactsSelectSort.getDisplayName() : contactsSelectSort.getPhoneNum()), sortType == 6 ? R.drawable.ic_default_headicon2 : R.drawable.ic_default_headicon9);
        } else if (sortType == 4) {
            ImageLoader.getInstance().loadFriendAvatar(contactsSelectSort.getHeadMd5(), 0L, header);
        } else if (sortType == 2) {
            String phoneGrp = Group.normalizeAvatarPath(contactsSelectSort.getGroupName());
            ImageLoader.getInstance().loadGroupAvatar(phoneGrp, contactsSelectSort.getSortLetter(), contactsSelectSort.getUpdateTime(), header);
        } else if (sortType == 3) {
            String strGroup = Group.normalizeAvatarPath(contactsSelectSort.getGroupName());
            ImageLoader.getInstance().loadGroupAvatar(strGroup, null, contactsSelectSort.getUpdateTime(), header);
        } else if (sortType == 8) {
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, header);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(contactsSelectSort.getHeadMd5(), contactsSelectSort.getFriendId(), header);
        }
        // The position passed in is stored on the header. Picks from taps always pass 1, and the
        // initial fill passes the list index.
        header.setPosition(index);
        header.setContainer(contactsSelectHeaderContainer);
        header.setContactsSelectSort(contactsSelectSort);
        contactsSelectHeaderContainer.addView(header);
        contactsSelectSort.setSelected(true);
    }

    @Override
    public void onChildAdded() {
        // Scrolls the strip by the container's full width so the newest header at the end comes
        // into view.
        int padding = contactsSelectHeaderContainer.getWidth();
        contactsSelectScroll.slowSmoothScrollTo(padding, 0);
    }

    @Override
    public void onChildAdded(View child) {
        if (child instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) child;
            ContactsSelectSort contactsSelectSort =
                    header.getContactsSelectSort();
            mContactsSelectSortList.add(contactsSelectSort);
        }
        mAdapter.notifyDataSetChanged();
        int size = mContactsSelectSortList.size();
        for (int i = 0; i < size; i++) {
            LogUtil.i(TAG, "after added =>"
                    + mContactsSelectSortList.get(i).toString());
        }
    }

    @Override
    public void onChildNumChanged() {
        // The button label shows the header count, and the button is disabled when there are none.
        int childCount = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), childCount));
        if (childCount > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
        // The result is reset on every change, so leaving with back returns the latest selection
        // with RESPONSE_PHONE_CONTACT_CODE_OK.
        Intent intent = new Intent();
        intent.putExtra("select_contact", mContactsSelectSortList);
        setResult(RESPONSE_PHONE_CONTACT_CODE_OK, intent);
    }

    @Override
    public void onChildRemoved(View child) {
        if (child instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) child;
            ContactsSelectSort contactsSelectSort =
                    header.getContactsSelectSort();
            contactsSelectSort.setSelected(false);
            mContactsSelectSortList.remove(contactsSelectSort);
        }
        mAdapter.notifyDataSetChanged();
        int size = mContactsSelectSortList.size();
        for (int i = 0; i < size; i++) {
            LogUtil.i(TAG, "after removed =>"
                    + mContactsSelectSortList.get(i).toString());
        }
    }

    /**
     * Returns the first header whose entry number equals the given number, or null when no header
     * matches.
     */
    View getHeaderWapperByPhoneNum(String trimString) {
        int childCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            if (view instanceof ContactsSelectHeaderWapper) {
                ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) view;
                ContactsSelectSort select = wapper.getContactsSelectSort();
                String phoneNum = select.getPhoneNum();
                if (phoneNum.equals(trimString)) {
                    return view;
                }
            }
        }
        return null;
    }

    void onSearchPhoneContactClick() {
        // The overlay is anchored at the search bar's current top, so it has to be opened after
        // layout.
        mainFrame = (RelativeLayout) findViewById(R.id.phone_contact_frame_layout);
        mainPage = (LinearLayout) findViewById(R.id.phone_contact_mainLayout);
        float searchTop = mainLayout.getTop();
        // The controller and its listener are created only once. Later taps just show the existing
        // overlay again.
        if (searchListView == null) {
            searchListView = new SearchListController(this, mainFrame, mainPage, searchTop,
                    new SearchListController.SearchActionListener() {

                        @Override
                        public void onSearchTextChanged(String key) {
                            // Hi contacts and device contacts are searched by different
                            // ContactLogic methods, and both report to the controller's own
                            // listener.
                            if (phoneContactType == HI_PHONE_CONTACT){
                                ContactLogic.getInstance().searchHiPhoneContacts(key, searchListView.getGlobalSearchListener(), false);
                            }else{
                                ContactLogic.getInstance().searchLocalPhoneContacts(key, searchListView.getGlobalSearchListener(), false);
                            }
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> parent, View view, int position,
                                                 long id) {
                            if (view == null){
                                LogUtil.i("NullP","View isNull");
                                return;
                            }
                            // Result rows carry their data in a PhoneContactHolder tag. A missing
                            // view or tag ignores the tap.
                            GlobalSearchAdapter.PhoneContactHolder holder = (GlobalSearchAdapter.PhoneContactHolder) view.getTag();
                            if (holder == null) {
                                return;
                            }
                            if (isFromMenuVoice) {
                                ContactsSelectSort sort = new ContactsSelectSort();
                                String displayNmae = holder.phoneNum;
                                if(StringUtils2.isNotEmpty(holder.name)){
                                    displayNmae = holder.name;
                                }
                                sort.setDisplayName(displayNmae);
                                sort.setPhoneNum(holder.phoneNum);
                                sort.setFriendId(-1L);
                                // Results tagged "hi_phone_contact" become sort type 6, and
                                // everything else becomes type 7.
                                if (java.util.Objects.equals(holder.type, "hi_phone_contact")) {
                                    sort.setSortType(6);
                                } else {
                                    sort.setSortType(7);
                                }
                                sort.setSelected(true);
                                sort.setSelectable(false);

                                // Compares against every header, whatever its sort type, and
                                // refuses a number that is already shown, before addSelectedFriend
                                // runs its own checks.
                                int childCount = contactsSelectHeaderContainer.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    View headerView = contactsSelectHeaderContainer.getChildAt(i);
                                    if (headerView instanceof ContactsSelectHeaderWapper) {
                                        ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) headerView;
                                        ContactsSelectSort select = wapper.getContactsSelectSort();
                                        String phoneNum = select.getPhoneNum();
                                        if (holder.phoneNum.equals(phoneNum)) {
                                            Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }
                                addSelectedFriend(sort, 1, false);
                            } else if (isFromShareVcard) {
                                select(holder.phoneNum, 11);
                            } else {
                                // Only opening the detail page closes the overlay. Picks and
                                // shares leave it open.
                                gotoPhoneContactDetail(holder.phoneNum);
                                searchListView.hideSearchView();
                            }

                        }

                        @Override
                        public void onItemLongClick2(AdapterView<?> parent,
                                                     View view, int position, long id) {

                        }

                        @Override
                        public void showAmEndProcessor() {
                            // The overlay resizes mainPage only in picker mode, where the bottom
                            // bar is shown.
                            if (isFromMenuVoice) {
                                PhoneContactActivity.this.showAmEndProcessor();
                            }
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            if (isFromMenuVoice) {
                                PhoneContactActivity.this.hideAmEndProcessor();
                            }
                        }
                    });
        }
        searchListView.showSearchView(getString(R.string.hint_search_edit));
        if (isFromMenuVoice) {
            // Picker mode uses the full-height result list.
            searchListView.setStaffListFullHeight(true);
        } else {
            searchListView.setStaffListFullHeight(false);
        }
        searchListView.setShowCancelButton(true);
    }

    void hideAmEndProcessor() {
        // Puts mainPage back to full width with wrapped height and no placement rules.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainPage.setLayoutParams(containerParams);
    }

    void showAmEndProcessor() {
        // Places mainPage above the bottom bar and aligned to the top, so the selection bar below
        // stays visible.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainPage.setLayoutParams(params);
    }

    void gotoPhoneContactDetail(String phoneContactNumber) {
        // Opens the detail page for the number, with detail type 2.
        Intent intent = new Intent(getApplicationContext(), PhoneContactDetail.class);
        intent.putExtra("phone_contact_detail_phone_key", phoneContactNumber);
        intent.putExtra("phone_contact_detail_type_key", 2);
        startActivity(intent);
    }

    void select(String phoneContactNumber, int flag) {
        LogUtil.i(TAG, "PhoneContactActivity::select phoneContactNumber" + phoneContactNumber);
        // Wraps the single number in a list keyed by the flag. Callers here always pass 11.
        SparseArray<List<String>> numbers = new SparseArray<>();
        List<String> phoneNumbers = new ArrayList<>();
        phoneNumbers.add(phoneContactNumber);
        numbers.put(flag, phoneNumbers);
        // Callers reach this only in share mode, which is the only case where mSelectParameters is
        // set. Only select type 1 with a SelectActivity is passed on, and a missing select
        // callback is filled in first.
        if (mSelectParameters.getSelectType() == 1 && selectActivity != null) {
            if(selectActivity.getSelectCallback() == null){
                ShareLogic.getInstance().setVCardCallback(selectActivity);
            }
            selectActivity.onSelectPhoneNumFinish(new Activity[]{this}, numbers);
        }
    }

    /**
     * Forwards messages to the activity through a weak reference, so queued messages do not keep a
     * closed activity alive. Messages that arrive after it is collected are dropped.
     */
    private static class PhoneContactHandler extends Handler {
        private final WeakReference<PhoneContactActivity> activityRef;

        PhoneContactHandler(PhoneContactActivity activity) {
            activityRef = new WeakReference<PhoneContactActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhoneContactActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
