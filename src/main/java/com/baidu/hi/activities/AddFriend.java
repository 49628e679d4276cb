/*
 * Lets the user look up another account by the text in a search box and, from the result card,
 * send a friend request or open the profile. searchFriend sends the query through ContactManager3
 * and shows a loading dialog with a 3-second timeout. Results arrive as messages on the handler
 * that initHandler returns. That handler stores type and friends and posts UPDATE_ADDBTN to
 * CheckStatusHandler, which checks ContactDao to decide whether the add button reads as already
 * added or stays clickable; onResume reposts the same check. The isClick flag blocks a second
 * search until a result, the timeout or Back on the dialog clears it.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.listener.AddFriendListener;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.widget.NaviBar;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFriend extends BaseActivity {
    private Button search;
    EditText etSearch;
    SimpleDraweeView ivAvatar;
    TextView tvName;
    Button btAdd;
    /**
     * Gate for searchFriend: true means no search is pending. It is set false when a query goes
     * out, and set back to true by the result branches, the timeout runnable or Back on the
     * loading dialog.
     */
    boolean isClick = true;
    /**
     * Trimmed query of the latest search; passed to SendValidateMsg together with the match's
     * imId.
     */
    String account;
    private ImageView searchDeleteBt;
    RelativeLayout searchFriendLayout;
    /**
     * Copied from msg.arg1 of a search result. The add button shows a toast instead of opening
     * SendValidateMsg for 1 and 2, and the avatar click opens SelfData only for 1.
     * CheckStatusHandler turns 2 into 0 when no validated row exists.
     */
    int type;
    TextView tvNoUser;
    /**
     * Contact from the last search, or null when the search matched the current user; read by the
     * add listener, the avatar click and onResume.
     */
    Contact2 friends;
    private NaviBar naviBar;

    /**
     * Also runs searchTimeout, so one handler carries both the search results and the timeout.
     */
    private final FriendSearchHandler handler = new FriendSearchHandler(this);
    /**
     * Latest timeout runnable, kept so a new search can cancel the previous one before posting its
     * own.
     */
    private Runnable searchTimeout;
    private static final int UPDATE_ADDBTN = 1;
    /**
     * Handed to SendValidateMsg through a static field before that screen starts. When it reports
     * back, the add button shows the joined label and stops taking clicks, but only while a search
     * result is held.
     */
    final AddFriendListener mAddFriendListener = new AddFriendListener() {
        @Override
        public void onAddFriend() {
            if (friends != null) {
                btAdd.setText(R.string.join_group_add_joined);
                btAdd.setClickable(false);
            }
        }
    };

    final Handler checkStatusHandler = new CheckStatusHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.add_friend;
    }

    @Override
    protected void initView(final Context context) {
        search = (Button) findViewById(R.id.search_bt);
        etSearch = (EditText) findViewById(R.id.search_edit);
        etSearch.setHint(R.string.hint_search_friend);
        ivAvatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        btAdd = (Button) findViewById(R.id.bt_add_friend);
        searchFriendLayout = (RelativeLayout) findViewById(R.id.search_friend);
        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        tvNoUser = (TextView) findViewById(R.id.no_user);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(final Context context) {
        searchFriendLayout.setVisibility(View.INVISIBLE);
        // The search button starts disabled when the box is empty; afterTextChanged keeps it in
        // step from then on.
        enableLoginButton(etSearch.getText().length() > 0);
        final InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the search box 200 ms later through TaskExecutor; a null
        // service just skips it.
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inputMethodManager != null)
                    inputMethodManager.showSoftInput(etSearch, 0);
            }
        }, 200);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * 处理联系人搜索结果及添加按钮状态刷新
     **/
    private static class FriendSearchHandler extends Handler {
        /**
         * Weak link to the activity; every message is dropped once the activity has been
         * collected.
         */
        private final WeakReference<AddFriend> activityRef;
        FriendSearchHandler(final AddFriend activity) {
            activityRef = new WeakReference<AddFriend>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AddFriend addFriend = activityRef.get();
            if(addFriend == null) {
                return;
            }

            // Branches 89, 99 and 96 each dismiss the loading dialog and set isClick back to true,
            // so another search can run; 12306 and unknown codes leave both alone.
            switch (msg.what) {
                case 89:
                    //搜索联系人返回
                    LoadingDialogUtil.dismiss();
                    addFriend.isClick = true;
                    addFriend.searchFriendLayout.setVisibility(View.VISIBLE);
                    addFriend.type = msg.arg1;
                    addFriend.friends = (Contact2) msg.obj;

                    // Any pending check is dropped first, so only the newest result updates the
                    // button, name and avatar; the contact travels to CheckStatusHandler as
                    // msg.obj.
                    addFriend.checkStatusHandler.removeMessages(UPDATE_ADDBTN);
                    addFriend.checkStatusHandler.sendMessage(addFriend.checkStatusHandler.obtainMessage(UPDATE_ADDBTN, msg.obj));

                    break;
                // Reads the held contact's row again and sets the button from whether a validated
                // one exists. Unlike UPDATE_ADDBTN, it leaves the name, the avatar and type
                // untouched.
                case 12306:
                    // 刷新添加按钮状态
                    if (addFriend.friends != null) {
                        Contact2 contact = ContactDao.getInstance().findFirst("_id =? and validated =? ", new String[]{String.valueOf(addFriend.friends.imId), String.valueOf(1)}, "");
                        if (contact != null) {
                            addFriend.btAdd.setText(R.string.join_group_add_joined);
                            addFriend.btAdd.setClickable(false);
                        } else {
                            addFriend.btAdd.setText(R.string.add_friend_contact_add);
                            addFriend.btAdd.setClickable(true);
                        }
                    }
                    break;
                // The search matched the current user. friends is cleared, and the card is
                // filled from the account instead.
                case 99:
                    // 搜索结果为自己
                    LoadingDialogUtil.dismiss();
                    addFriend.isClick = true;
                    addFriend.type = msg.arg1;
                    addFriend.friends = null;
                    addFriend.searchFriendLayout.setVisibility(View.VISIBLE);
                    final UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
                    String avatar = "";
                    String name = "";
                    long id = 0;

                    // With no current user, the card shows an empty name and an empty avatar url
                    // with id 0.
                    if (userInfo != null) {
                        avatar = userInfo.avatarUrl;
                        id = userInfo.imid;
                        name = !TextUtils.isEmpty(userInfo.nickname) ? userInfo.nickname : userInfo.account;
                    }
                    // A nickname wins; an empty or null nickname falls back to the account.
                    addFriend.tvName.setText(name);

                    ImageLoader.getInstance().loadFriendAvatar(avatar, id, addFriend.ivAvatar);
                    break;
                // Hides the card and shows the no-user text; beforeTextChanged hides that text
                // again on the next edit.
                case 96:
                    // 未找到用户
                    addFriend.tvNoUser.setVisibility(View.VISIBLE);
                    addFriend.searchFriendLayout.setVisibility(View.INVISIBLE);
                    LoadingDialogUtil.dismiss();
                    addFriend.isClick = true;
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    protected void initListener(final Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// 关闭软键盘并结束activity
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Toggles the keyboard instead of hiding it outright, then the screen
                    // finishes.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Clears the no-user message as soon as the query is edited.
                tvNoUser.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                enableDeleteBt();
                enableLoginButton(etSearch.getText().length() > 0);
            }
        });


        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Enter or the search key starts a search only while the input method is active
                // for the box. Both the down and the up event of a key come here, and isClick
                // normally stops the second one from sending a duplicate query. Returning false
                // still passes the key on to the EditText.
                if (im != null && im.isActive(v)) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchFriend();
                    }
                }
                return false;
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                searchFriend();
            }
        });

        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Emptying the text fires afterTextChanged, which hides this icon and disables
                // search.
                etSearch.setText("");
            }
        });

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For type 1 or 2 only a toast appears. Any other type sets the static listener
                // first and then opens SendValidateMsg with the account and the found imId, and
                // only when friends is set.
                if (type == 1) {
                    ToastUtil.showToast(R.string.not_add_friend);
                } else if (type == 2) {
                    ToastUtil.showToast(R.string.not_add);
                } else {
                    //验证信息
                    SendValidateMsg.addFriendListener=mAddFriendListener;
                    if (friends != null) {
                        IntentUtil.startActivity(AddFriend.this, SendValidateMsg.class, "account", account, "imid", friends.imId);
                    }
                }
            }
        });

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Type 1 opens SelfData with info_type 0; any other type opens FriendData with
                // info_type 1 and the found imId.
                if (type == 1) {
                    final Intent intent = new Intent(AddFriend.this, SelfData.class);
                    intent.putExtra("info_type", 0);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(AddFriend.this, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", friends.imId);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * An empty query or no network shows a toast and leaves isClick untouched, so the next attempt
     * is not blocked.
     */
    void searchFriend() {
        final String number = etSearch.getText().toString().trim();
        if (number.isEmpty()) {
            ToastUtil.showToast(R.string.please_input_correct_account);
        } else if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            if (isClick) {
                account = number;
                isClick = false;
                String regex = "^[A-Za-z0-9][\\w\\-\\.]{3,12}@([\\w\\-]+\\.)+[\\w]{2,3}$";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(account);
                if (m.matches()) { // 邮箱搜索
                    ContactManager3.getInstance().searchContact(account, 2);
                } else { // 普通搜索
                    ContactManager3.getInstance().searchContact(account, 1);
                }

                // Back on the loading dialog only re-enables search and does not withdraw the
                // request sent above. Returning false lets the dialog handle the key as usual.
                LoadingDialogUtil.show(this, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            isClick = true;
                        }
                        return false;
                    }
                });

                // Cancels the previous search's timeout, so only the latest one can fire.
                handler.removeCallbacks(searchTimeout);
                searchTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // Acts only if the dialog is still up. A result that arrives within 3000
                        // ms dismisses the dialog and so suppresses the timeout toast.
                        if (LoadingDialogUtil.isShowing()) {
                            isClick = true;
                            LoadingDialogUtil.dismiss();
                            ToastUtil.showToast(R.string.search_timeout);
                        }
                    }
                };
                handler.postDelayed(searchTimeout, 3000);
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent evt) {
        return dispatchTouchProcess(evt);
    }

    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            // Only FLING_RIGHT closes the screen; other directions are ignored.
            case FLING_RIGHT:
                finish();
                break;

            default:
                break;
        }
    }

    void enableDeleteBt() {
        // The clear icon is visible only while the box holds text.
        if (etSearch.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    void enableLoginButton(boolean enable) {
        // Only toggles the search button's enabled state.
        search.setEnabled(enable);
    }

    @Override
    protected void onResume() {

        // Re-runs the contact check whenever the screen returns, so the add button follows the
        // current ContactDao state after SendValidateMsg or FriendData.
        if (friends != null) {
            checkStatusHandler.removeMessages(UPDATE_ADDBTN);
            checkStatusHandler.sendMessage(checkStatusHandler.obtainMessage(UPDATE_ADDBTN, friends));
        }
        super.onResume();
    }

    /**
     * Refreshes the result card for the contact in msg.obj. It looks for a row with that imId and
     * validated 1. If one is found, the button shows the joined label and blocks clicks; otherwise
     * it shows the add label, turns type 2 into 0 and allows clicks. Either way the name and
     * avatar come from the contact.
     */
    private static class CheckStatusHandler extends Handler {
        private final WeakReference<AddFriend> activityRef;

        CheckStatusHandler(final AddFriend activity) {
            activityRef = new WeakReference<AddFriend>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_ADDBTN:
                    final Contact2 contact2 = (Contact2) msg.obj;
                    // The database lookup runs before the activity check, so it happens even when
                    // the activity is already gone.
                    Contact2 contacts = ContactDao.getInstance().findFirst("_id =? and validated =? ",
                            new String[]{String.valueOf(contact2.imId), String.valueOf(1)}, "");
                    AddFriend addFriend = activityRef.get();
                    if (addFriend == null) {
                        return;
                    }
                    if (contacts != null && contacts.getValidated() == 1) {
                        addFriend.btAdd.setText(R.string.join_group_add_joined);
                        addFriend.btAdd.setClickable(false);
                    } else {
                        // Resetting 2 to 0 lets the add button's click reach SendValidateMsg
                        // instead of the toast.
                        if (addFriend.type == 2) {
                            addFriend.type = 0;
                        }
                        addFriend.btAdd.setText(R.string.add_friend_contact_add);
                        addFriend.btAdd.setClickable(true);
                    }

                    addFriend.tvName.setText(contact2.getDisplayName());
                    ImageLoader.getInstance().loadFriendAvatar(contact2.avatarUrl, contact2.imId, addFriend.ivAvatar);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
