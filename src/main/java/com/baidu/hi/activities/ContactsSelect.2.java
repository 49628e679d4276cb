package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.devicelinkage.manager.DeviceLinkageManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactsSelect extends BaseActivity implements AdapterChangeListener,
        ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {

  LetterSearchBar letterSearchBar;
  private TextView letterSearchDialog;
  ListView listContacts;
  private CharacterParser characterParser;
  private PinyinComparator pinyinComparator;
  Button btnContactsSelect;

  PageContainer scrollViews;
  NaviBar navibarLayout;

  int state; // 窗体状态
  int memberNum = 0;
  int memberMaxNum = Integer.MAX_VALUE;
  long[] notSelectableFriendsId = null;
  String startFrom = "";
  SelectActivity selectActivity;
  boolean canSearchAll;
  FrameLayout contactsContainer;
  View subContactsGroupContainer;
  ContactsSelectHeaderContainer contactsSelectHeaderContainer;
  ContactsSelectSortAdapter mContactsSelectAdapter;

  // 默认选中人
  private long[] friendsId;
  long imid;
  int chatType;

  final Handler  contactsSelectHandler = new ContactsSelectHandler(this);

  /**
   * The handler is static and holds the activity only weakly. Delayed message 100 is posted after
   * finish(), and this keeps the queue from holding a finished activity.
   */
  private static class ContactsSelectHandler extends Handler {

    private final WeakReference<ContactsSelect> activityRef;

    ContactsSelectHandler(final ContactsSelect contactsSelect) {
      super();
      activityRef = new WeakReference<>(contactsSelect);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Messages that arrive after the activity has been collected are dropped.
      ContactsSelect contactsSelect = activityRef.get();
      if (contactsSelect != null) {
        contactsSelect.handleMessage(msg);
      }
    }

  }

  @Override
  protected void initParam(final Context savedInstanceData) {
    state = 0;

    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      memberNum = bundle.getInt("key_select_member_num", 0);
      memberMaxNum = bundle.getInt("key_select_member_max_num", Integer.MAX_VALUE);
      startFrom = bundle.getString("start_from_key");

      // Every later branch calls startFrom.equalsIgnoreCase(...), so a missing extra is turned
      // into "" here to keep those calls from throwing.
      startFrom = startFrom != null ? startFrom : "";
      friendsId = bundle.getLongArray("key_default_select_friends");
      long[] alternatives = bundle.getLongArray("key_cannot_select_friends");

      if (alternatives != null && alternatives.length != 0) {
        // The current user's imid is always appended as the last entry, so the caller never has to
        // list it. For example, two ids passed in give an array of three.
        notSelectableFriendsId = new long[alternatives.length + 1];
        System.arraycopy(alternatives, 0, notSelectableFriendsId, 0, alternatives.length);
        notSelectableFriendsId[notSelectableFriendsId.length - 1] = AccountManager.getInstance().getCurrentImid();
      } else {
        // Even with no ids passed in, the current user stays unselectable. If the intent has no
        // extras at all, this field stays null.
        notSelectableFriendsId = new long[] {AccountManager.getInstance().getCurrentImid()};
      }

      imid = bundle.getLong("key_imid", 0L);
      chatType = bundle.getInt("key_chat_type", 0);
      canSearchAll = bundle.getBoolean("can_search_all", true);
    }

    BaseBridgeActivity secondActivity = getSecondActivity();
    if (secondActivity != null) {
      selectActivity = (SelectActivity) secondActivity;
    }

    navibarLayout.setBackVisibility(View.GONE);

    // 实例化汉字转拼音类
    characterParser = CharacterParser.getInstance();

    pinyinComparator = new PinyinComparator();

    letterSearchBar.setTextView(letterSearchDialog);

    if ((startFrom.equalsIgnoreCase("start_from_value_menu_voice")
        || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call"))) {
      navibarLayout.setTitle(getResources().getString(R.string.contact_select_voip_title));
    } else {
      navibarLayout.setTitle(getResources().getString(R.string.contacts_select_title));
    }

    letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {

      @Override
      public void onTouchingLetterChanged(final String s, final int r) {
        // 该字母首次出现的位置
        if (r == 0) {
          listContacts.setSelection(0);
        } else {
          int position = mContactsSelectAdapter.getPositionForSection(s.charAt(0));
          if (position != -1) {
            listContacts.setSelection(position);
          }
        }
      }

    });


    GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts as "back" only when it is mostly horizontal and to the right, and has
        // moved more than 80px across with less than 80px of vertical drift.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
          if (velocityX > 0) {
            float x = e2.getX() - e1.getX();
            float y = Math.abs(e2.getY() - e1.getY());
            if (x > 80.0F && y < 80.0F) {

              // This mirrors the back button listener and must stay in step with it. Screen 0
              // closes the page, screen 1 returns to 0, and screen 2 returns to 1 only when state
              // is 3, otherwise to 0.
              switch (scrollViews.getCurrentScreen()) {
                case 0:
                  state = 0;
                  finish();
                  break;

                case 1:
                  state = 0;
                  resetNaviBar(0, state,
                      HiApplication.context.getString(R.string.contacts_select_title));
                  scrollViews.scrollToScreen(0);
                  break;

                case 2:
                  int r = 0;
                  if (state == 3) {
                    state = 1;
                    r = 1;
                  } else {
                    state = 0;
                  }
                  resetNaviBar(r, state,
                      HiApplication.context.getString(R.string.contacts_select_title));
                  scrollViews.scrollToScreen(r);
                  break;

                default:
                  break;
              }
            }
          }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
      }

    });

    scrollViews.setGestureDetector(gestureDetector);

    // Outside Chinese the confirm button is widened to 105dp, presumably so a longer label fits.
    if (!PreferenceUtil.getCurrentLanguage().equals("zh")) {
      ViewGroup.LayoutParams layoutParams = btnContactsSelect.getLayoutParams();
      layoutParams.width = ToastUtil.dip2px(105);
      btnContactsSelect.setLayoutParams(layoutParams);
    }

    initContactTreeListener();
  }

  @Override
  protected Handler initHandler() {
    return contactsSelectHandler;
  }

  @Override
  protected void initListener(final Context savedInstanceData) {
    navibarLayout.setBackListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switch (scrollViews.getCurrentScreen()) {
          case 0:
            state = 0;
            finish();
            break;
          case 1:
            state = 0;
            resetNaviBar(0, state,
                HiApplication.context.getString(R.string.contacts_select_title));
            scrollViews.scrollToScreen(0);
            break;
          case 2:
            int r = 0;
            if (state == 3) {
              state = 1;
              r = 1;
            } else {
              state = 0;
            }
            resetNaviBar(r, state, HiApplication.context.getString(R.string.contacts_select_title));
            scrollViews.scrollToScreen(r);
            break;
          default:
            break;
        }
      }

    });

    navibarLayout.setForwardListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // 设置监听
    scrollViews.setPageListener(this);

    contactsSelectHeaderContainer.setOnChildChangedNotify(this);

    // 确定
    btnContactsSelect.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final ArrayList<ContactsSelectSort> selectedResult = new ArrayList<>();
        final ArrayList<ContactsSelectSort> otherResult = new ArrayList<>();

        // Only ContactsSelectHeaderWapper children are counted. Entries of type five to seven go
        // to otherResult, and the call branches read only their phone numbers. All others go to
        // selectedResult.
        int childCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
          View view = contactsSelectHeaderContainer.getChildAt(i);
          if (view instanceof ContactsSelectHeaderWapper) {
            if (!((ContactsSelectHeaderWapper) view).getContactsSelectSort().isTypeFiveToSeven()) {
              selectedResult.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
            } else {
              otherResult.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
            }
          }
        }

        // Search highlight markup is stripped in place from the selected entries before they are
        // returned or sent on. The otherResult entries are left as they are.
        for (ContactsSelectSort contactsSelectSort : selectedResult) {
          if (!TextUtils.isEmpty(contactsSelectSort.getDisplayName())) {
            contactsSelectSort.setDisplayName(
                contactsSelectSort.getDisplayName().replace("<em>", "")
                    .replace("</em>", ""));
          }
          if (!TextUtils.isEmpty(contactsSelectSort.getBaiduId())) {
            contactsSelectSort.setBaiduId(
                contactsSelectSort.getBaiduId().replace("<em>", "")
                    .replace("</em>", ""));
          }
        }

        // This is disabled against double taps. Early returns call onChildNumChanged() instead of
        // finishing, and the NFC branch re-enables the button itself because the page stays open.
        btnContactsSelect.setEnabled(false);

        if (startFrom.equalsIgnoreCase("start_from_create_todo")) {
          Intent result = getIntent();
          result.putParcelableArrayListExtra("contacts", selectedResult);
          setResult(RESULT_OK, result);
          finish();
          // The message is posted after finish(). It still arrives through the weakly held
          // handler.
          contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);

        } else if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
          if (!NetworkUtil.isConnected()) {
            onChildNumChanged();
            return;
          }

          final Group targetGroup = GroupLogic.getInstance().findGroup(imid);
          if (targetGroup == null) {
            ToastUtil.showToast(R.string.group_has_no_exit);
            onChildNumChanged();
            return;
          }

          final boolean isManager =
                  GroupMemberLogic.getInstance().isMemberManager(imid, AccountManager.getInstance().getCurrentImid());

          // A non-manager adding to a group whose joinPermission is 2 must confirm first. Cancel
          // calls onChildNumChanged() and adds nobody.
          if (!isManager && targetGroup.joinPermission == 2) {
            DialogManager.getInstance().showConfirmDialog("",
                getString(R.string.group_add_member_need_confirm),
                getString(R.string.cancel),
                getString(R.string.add), new DialogManager.DialogCallback() {
                  public boolean leftLogic() {
                    onChildNumChanged();
                    return true;
                  }

                  public boolean rightLogic() {
                    processGroupAddMember(selectedResult, targetGroup);
                    return true;
                  }
                }, false);
          } else {
            processGroupAddMember(selectedResult, targetGroup);
          }
        } else if (startFrom.equalsIgnoreCase("start_from_create_group")
                || startFrom.equalsIgnoreCase("start_from_value_chat")
                || startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
          if (!NetworkUtil.isConnected()) {
            onChildNumChanged();
            return;
          }

          // The page is removed from the bridge stack before the top is read, so getTopActivity()
          // returns the page beneath it. A FriendDataNotStranger page there is closed too.
          if (startFrom.equalsIgnoreCase("start_from_value_chat")) {
            // Chat页面跳到此页面时，需要finish非本类中未finish的activity
            BaseBridgeActivity.removeActivity(ContactsSelect.this);
            Activity activity = BaseBridgeActivity.getTopActivity();
            if (activity instanceof FriendDataNotStranger) {
              activity.finish();
            }
          }

          processCreateGroup(selectedResult);
        } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")) {
          // Inside this branch this local list hides the friendsId field of default selections.
          List<Long> friendsId = new ArrayList<Long>();
          List<String> phoneNumber = new ArrayList<String>();
          for (ContactsSelectSort contactsSelectSort : selectedResult) {
            friendsId.add(contactsSelectSort.getFriendId());
          }
          for (ContactsSelectSort contactsSelectSort : otherResult) {
            phoneNumber.add(contactsSelectSort.getPhoneNum());
          }
          List<ContactsWithMeeting> contactsWithMeetings =
              getContactsWithMeetingsByContactsSelectSorts(selectedResult);
          InCallPresenter.getInstance()
              .convertDoubleToMultiCall(friendsId, contactsWithMeetings, phoneNumber, false);
          finish();
          contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);
        } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
          List<Long> friendsId = new ArrayList<Long>();
          List<String> phoneNumber = new ArrayList<String>();
          for (ContactsSelectSort contactsSelectSort : selectedResult) {
            friendsId.add(contactsSelectSort.getFriendId());
          }
          for (ContactsSelectSort contactsSelectSort : otherResult) {
            phoneNumber.add(contactsSelectSort.getPhoneNum());
          }
          List<ContactsWithMeeting> contactsWithMeetings =
              getContactsWithMeetingsByContactsSelectSorts(selectedResult);
          InCallPresenter.getInstance()
              .addMembersToCall(friendsId, contactsWithMeetings, phoneNumber, false);
          finish();
        } else if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
          processCall(selectedResult, otherResult);
        } else if (startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
          DeviceLinkageManager.launchType = 5;
          btnContactsSelect.setEnabled(true);
          // The button was enabled again above, since this branch neither finishes nor returns.
          List<Long> friendsId = DeviceLinkageManager.getInstance().getFriendIds(selectedResult);
          List<String> phoneNum = DeviceLinkageManager.getInstance().getPhoneNumbers(otherResult);
          DeviceLinkageManager.getInstance().setFriendIds(friendsId);
          DeviceLinkageManager.getInstance().setPhoneNumbers(phoneNum);
          DeviceLinkageManager.getInstance().startCall(true);
        } else {
          // For any other startFrom only the delayed message is sent. The page stays open with the
          // button disabled.
          contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);
        }
      }
    });

    navibarLayout.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.center_left_btn:
            state = 1;
            resetNaviBar(1, state);

            // The cached container replaces whatever sits at index 1. It is removed first, so the
            // insert keeps the same index.
            if (subContactsGroupContainer != null) {
              scrollViews.removeViewAt(1);
              scrollViews.addView(subContactsGroupContainer, 1);
            }
            scrollViews.scrollToScreen(1);
            navibarLayout.setCenterMenuChecked(true);
            break;
          default:
            // Each time this tab is chosen a fresh adapter is built and loaded, discarding the
            // previous list state.
            mContactsSelectAdapter = new ContactsSelectSortAdapter(ContactsSelect.this,
                listContacts, true, 98l, 2);
            mContactsSelectAdapter.initListData();
            listContacts.setAdapter(mContactsSelectAdapter);

            state = 4;
            resetNaviBar(2, state);

            if (contactsContainer != null) {
              scrollViews.removeViewAt(2);
              scrollViews.addView(contactsContainer, 2);
            }
            scrollViews.scrollToScreen(2);
            break;
        }
      }
    });

  }

  /**
   * The selected ids are combined with the group's current members to look for an existing group
   * matching that member list before anyone is added.
   */
  void processGroupAddMember(final ArrayList<ContactsSelectSort> selectedResult, final Group inputGroup) {
    List<Long> friendsId = new ArrayList<Long>();
    for (ContactsSelectSort contactsSelectSort : selectedResult) {
      friendsId.add(contactsSelectSort.getFriendId());
    }
    friendsId.addAll(GroupMemberDBUtil.getInstance().listFriendIds(inputGroup.id));
    GroupLogic.getInstance().findMatchingGroup(friendsId, new GroupLogic.GroupFoundCallback() {

      @Override
      public void onResult(final Group group) {
        if (group != null) {
          String title = getString(R.string.add_group_member_has_exit);
          String[] strArrays = getResources().getStringArray(R.array.group_add_member_exit_strs);
          // The item key has the form "id:head:type", with an empty head when none is set. For
          // example, id 12 with no head and type 2 gives "12::2".
          DialogManager.getInstance().showListDialog(ContactsSelect.this, title,
              group.id + ":"
                  + (StringUtils2.isNotEmpty(group.head) ? group.head : "") + ":"
                  + group.type, group.getDisplayName(), strArrays, new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                  // Position 0 opens the existing group's chat and closes this page. Position 1
                  // adds the members to the target group anyway. Anything else puts the page back
                  // as it was.
                  switch (position) {
                    case 0:
                      IntentUtil.startActivity(ContactsSelect.this, Chat.class,
                          "chatUserImid", group.id,
                          "chat_intent_type", group.type);
                      finish();
                      break;

                    case 1:
                      startAddGroupMember(selectedResult, inputGroup);
                      break;

                    default:
                      onChildNumChanged();
                      break;
                  }
                }
              }, false);
        } else {
          startAddGroupMember(selectedResult, inputGroup);
        }
      }
    });
  }

}
