/*
 * Runs a phone dial pad screen whose behaviour depends on the "from" argument. Keys typed on the
 * dial keyboard, or digits pasted from the clipboard, build a raw buffer that is shown with spaces
 * in a read-only edit box. Each text change starts a background contact search, and DialHandler
 * posts the results back to the main thread to fill the list. In add-friend mode the number or a
 * matched contact is handed to the hosting AddPhoneNumActivity. In call mode a dialog of call
 * options opens, or pasted text holding both a phone number and a meeting id starts a double call.
 * The handler is registered with UIEvent in onCreateView and unregistered in onDestroyView, and it
 * re-runs the search on contact change events.
 */
package com.baidu.hi.voice.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.hi.R;
import com.baidu.hi.activities.AddPhoneContactActivity;
import com.baidu.hi.adapter.ContactSearchAdapter;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.SkypeUtils;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionManager;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.ContactsQueryUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 *@description: 电话拨打页面
 */
public class VoiceDialFragment extends Fragment implements DialKeyboardLayout.DialKeyListener {
    /**
     * Mode codes read from the "from" argument. With any other value, including the default -1,
     * list item clicks and the call button do nothing.
     */
    private static final int FROM_ADD_FRIEND = 1;
    private static final int FROM_CALL = 2;
    /**
     * Set in onCreate, so it is already known when bindViews picks the call button icon in
     * onCreateView.
     */
    int fromType = -1;

    ListView listView;
    View noResultView;
    ImageButton callButton;
    ImageButton deleteButton;
    ImageButton toggleKeyboardButton;

    ContactSearchAdapter adapter;
    private LayoutInflater inflater;
    DialKeyboardLayout keyboard;
    LinearLayout phoneNumLayout;
    Animator.AnimatorListener keyboardAnimListener;
    /**
     * True only while a hide animation runs. keyboardAnimListener sets it, and that listener is
     * attached only to hide animations. The scroll listener checks it so a second hide does not
     * start on top of a running one.
     */
    boolean keyboardAnimating;

    /**
     * Results of the device address book search. The handler replaces this list on each load, and
     * the adapter is first created with this empty instance.
     */
    List<ContactEntity> contacts = new ArrayList<>();
    /**
     * Results of the in-app contact search, replaced by the handler on each load, like contacts.
     */
    List<ContactEntity> hiboxContacts = new ArrayList<>();
    /**
     * Written by the permission callback and read both on the background search thread and in the
     * handler. It stays false until the callback grants access, so until then only in-app contacts
     * are searched and shown.
     */
    boolean hasPermission = false;

    /**
     * Created in onCreate so it exists before onCreateView registers it with UIEvent and before
     * any search posts to it.
     */
    DialHandler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new DialHandler(this);
        if (getArguments() != null) {
            fromType = getArguments().getInt("from", -1);
        }
        // Asked for once per fragment creation. The answer only decides which sources later
        // searches use.
        requestContactPermission();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews must run before initAction and initList, because both use the bound views. The
        // adapter is created in initList after the text watcher is installed, which is why the
        // watcher checks the adapter for null.
        View view = inflater.inflate(R.layout.voice_dial_fragment, container, false);
        this.inflater = inflater;
        dialBuffer = new StringBuilder();
        bindViews(view);
        initAction();
        initList();
        // Registration lets contact change events reach DialHandler and trigger a fresh search.
        UIEvent.getInstance().registerHandler(handler);
        return view;
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so UIEvent stops delivering to this handler
        // once the views are gone.
        keyboard.release();
        UIEvent.getInstance().unregisterHandler(handler);
        super.onDestroyView();
    }

    /**
     * Shows a formatted copy of dialBuffer. Its input type is TYPE_NULL, so text only changes
     * through code.
     */
    EditText phoneEdit;
    /**
     * Raw dial characters without display spaces. This buffer, not the edit text, is the source
     * for search, call, copy and add-friend.
     */
    StringBuilder dialBuffer;

    @Override
    public void onKeyPressed(char number) {
        dialBuffer.append(number);

        //大于11位时每多一位字号减小2，最小为23
        if (dialBuffer.length() > 11) {
            int textSize = 29 - (dialBuffer.length() - 11) * 2;
            phoneEdit.setTextSize(textSize > 23 ? textSize : 23);
        } else {
            phoneEdit.setTextSize(29);
        }
        phoneEdit.setText(formatDisplay(dialBuffer));
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    @Override
    public void onKeyLongPressed(char number) {
        if (dialBuffer.length() > 0) {
            dialBuffer.deleteCharAt(dialBuffer.length() - 1);
        }
        onKeyPressed(number);
    }

    /**
     * With characters left, it removes one and re-applies the same font sizing as onKeyPressed. On
     * an empty buffer with the keyboard hidden, it brings the keyboard back and hides the delete
     * button instead.
     */
    void onBackspace() {
        if (dialBuffer.length() > 0) {
            dialBuffer.deleteCharAt(dialBuffer.length() - 1);
            if (dialBuffer.length() > 11) {
                int textSize = 29 - (dialBuffer.length() - 11) * 2;
                phoneEdit.setTextSize(textSize > 23 ? textSize : 23);
            } else {
                phoneEdit.setTextSize(29);
            }
            phoneEdit.setText(formatDisplay(dialBuffer));
            phoneEdit.setSelection(phoneEdit.getText().length());
        } else if (keyboard.getVisibility() != View.VISIBLE) {
            deleteButton.setVisibility(View.GONE);
            keyboard.setVisibility(View.VISIBLE);
            // Clears the hide listener. Otherwise the end of this show animation would run
            // onAnimationEnd and set the keyboard back to GONE.
            keyboard.animate().translationY(0).setListener(null);
            phoneNumLayout.animate().translationY(0);
        }
    }

    private void initList() {
        // The adapter starts with the same list objects as the fields. Later loads hand it the new
        // lists through setContacts or setMatchedContacts.
        adapter = new ContactSearchAdapter(inflater, contacts, hiboxContacts);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips positions beyond the adapter count and any row whose item is not a
                // ContactEntity. Only the first cellphone of a contact is used.
                if (position < adapter.getCount() && adapter.getItem(position) instanceof ContactEntity) {
                    ContactEntity entity = (ContactEntity) adapter.getItem(position);
                    String[] phones = entity.getCellphone();
                    if (phones != null && phones.length > 0) {
                        if (fromType == FROM_ADD_FRIEND) {
                            AddPhoneNumActivity activity = (AddPhoneNumActivity) getActivity();
                            if (activity != null) {
                                // A contact whose type is 1 is added with sort type 7, and any
                                // other contact with sort type 6. The display name is then set
                                // from the number to the contact name.
                                ContactsSelectSort sort = createSelectSort(phones[0], entity.getType() == 1 ? 7 : 6);
                                sort.setDisplayName(entity.getName());
                                activity.addSelectedFriend(sort, 1, false);
                                // Clearing the text fires the watcher, which empties the list and
                                // disables the call button. The buffer is reset just after.
                                phoneEdit.setText("");
                                noResultView.setVisibility(View.GONE);
                                dialBuffer = new StringBuilder();
                            }
                        } else if (fromType == FROM_CALL) {
                            // In call mode the buffer becomes the contact's raw number. setText
                            // re-runs the search, and the options dialog opens with call type 0.
                            dialBuffer = new StringBuilder(phones[0]);
                            phoneEdit.setText(formatDisplay(dialBuffer));
                            showCallOptions(dialBuffer.toString(), 0);
                        }
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (keyboard.getVisibility() == View.VISIBLE) {
                    // Only a finger-driven scroll hides the keyboard, and only when no hide
                    // animation is already running.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && !keyboardAnimating) {
                        // Moves the keyboard down by its own height, which takes it out of view.
                        // The number row moves by the same distance so it stays above the list.
                        float targetY = keyboard.getHeight();
                        keyboard.animate().translationY(targetY).setListener(keyboardAnimListener);
                        phoneNumLayout.animate().translationY(targetY);
                        // The show-keyboard icon is used when text exists, otherwise the back
                        // icon, matching the watcher's choice for empty input.
                        toggleKeyboardButton.setImageResource(phoneEdit.getText().length() > 0
                                ? R.drawable.voice_show_keyboard : R.drawable.voice_keyboard_back);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initAction() {
        noResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Opens the add-contact screen prefilled with the buffer, with spaces stripped,
                // and entry code 3. This view is only visible when a search finds nothing for a
                // non-empty buffer.
                if (activity != null && dialBuffer != null) {
                    Intent it = new Intent(activity, AddPhoneContactActivity.class);
                    ContactEntity entity = new ContactEntity();
                    entity.setCellphone(new String[]{dialBuffer.toString().replaceAll(" ", "")});
                    Bundle extras = new Bundle();
                    extras.putSerializable("phone_contact_add_key", entity);
                    it.putExtras(extras);
                    it.putExtra("phone_contact_add_entry_key", 3);
                    startActivity(it);
                }
            }
        });

        keyboard.setKeyPressedListener(this);

        toggleKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty input the toggle works as a back button and closes the activity.
                // Otherwise it shows or hides the keyboard.
                if (phoneEdit.getText().length() == 0 && getActivity() != null) {
                    getActivity().finish();
                } else if (keyboard.getVisibility() != View.VISIBLE) {
                    toggleKeyboardButton.setImageResource(R.drawable.voice_hide_keyboard);
                    keyboard.setVisibility(View.VISIBLE);
                    keyboard.animate().translationY(0).setListener(null);
                    phoneNumLayout.animate().translationY(0);
                } else {
                    toggleKeyboardButton.setImageResource(R.drawable.voice_show_keyboard);
                    float targetY = keyboard.getHeight();
                    keyboard.animate().translationY(targetY).setListener(keyboardAnimListener);
                    phoneNumLayout.animate().translationY(targetY);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add-friend lookup order: in-app contacts first, matched with sort type 6, then
                // device contacts with type 7, otherwise the bare number with type 5. Matching
                // compares the first cellphone to the raw buffer exactly. Only the bare number
                // path clears the input afterwards.
                if (fromType == FROM_ADD_FRIEND) {
                    AddPhoneNumActivity activity = (AddPhoneNumActivity) getActivity();
                    if (activity != null) {
                        for (ContactEntity entity : hiboxContacts) {
                            if (entity.getCellphone()[0].equals(dialBuffer.toString())) {
                                ContactsSelectSort sort = createSelectSort(dialBuffer.toString(), 6);
                                sort.setDisplayName(entity.getName());
                                activity.addSelectedFriend(sort, 1, false);
                                return;
                            }
                        }

                        for (ContactEntity entity : contacts) {
                            if (entity.getCellphone()[0].equals(dialBuffer.toString())) {
                                ContactsSelectSort sort = createSelectSort(dialBuffer.toString(), 7);
                                sort.setDisplayName(entity.getName());
                                activity.addSelectedFriend(sort, 1, false);
                                return;
                            }
                        }

                        activity.addSelectedFriend(createSelectSort(dialBuffer.toString(), 5), 1, false);
                        phoneEdit.setText("");
                        dialBuffer = new StringBuilder();
                        noResultView.setVisibility(View.GONE);
                    }
                } else if (fromType == FROM_CALL) {
                    // pastedText is set only by paste and cleared here, after one call attempt, or
                    // by any later change of the input. Non-breaking spaces become plain spaces
                    // before extraction. If no phone number with a meeting id is found, the call
                    // falls back to the buffer.
                    if (pastedText != null) {
                        // Each run of non-breaking spaces becomes one plain space. For example,
                        // "123" followed by two non-breaking spaces and "45" becomes "123 45".
                        Pattern pattern = Pattern.compile("\\u00A0+");
                        Matcher matcher = pattern.matcher(pastedText);

                        pastedText = matcher.replaceAll(" ");

                        // The buffer fallback uses call type 10, the same as an unpasted call.
                        if (!tryCallSkype(pastedText)) {
                            showCallOptions(dialBuffer.toString(), 10);
                        }

                        // Cleared after one attempt, so a second press dials only the buffer.
                        pastedText = null;
                    } else {
                        showCallOptions(dialBuffer.toString(), 10);
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackspace();
            }
        });

        // Clears all input at once. Returning false leaves the long press unconsumed.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                phoneEdit.setText("");
                dialBuffer = new StringBuilder();
                noResultView.setVisibility(View.GONE);
                return false;
            }
        });

        // Attached only to hide animations. During the slide it disables the toggle and the keys.
        // When the slide ends it sets the keyboard to GONE and re-enables both.
        keyboardAnimListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                keyboardAnimating = true;
                toggleKeyboardButton.setEnabled(false);
                keyboard.setKeyEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                keyboardAnimating = false;
                keyboard.setVisibility(View.GONE);
                toggleKeyboardButton.setEnabled(true);
                keyboard.setKeyEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };


        // Runs after every setText on phoneEdit, including the programmatic ones from key presses,
        // paste and list clicks. It keeps the buttons, icons, font and results in line with the
        // input.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change of the input makes the pasted text stale; paste sets it after its
                // own change.
                pastedText = null;
                // For empty input: back icon, small hint-sized font, no delete button while the
                // keyboard shows, an empty result list and a disabled call button.
                if (editable.length() == 0) {
                    toggleKeyboardButton.setImageResource(R.drawable.voice_keyboard_back);
                    phoneEdit.setTextSize(16);
                    if (keyboard.getVisibility() == View.VISIBLE) {
                        deleteButton.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        adapter.setContacts(new ArrayList<ContactEntity>(), new ArrayList<ContactEntity>());
                    }
                    callButton.setEnabled(false);
                } else {
                    if (keyboard.getVisibility() == View.VISIBLE) {
                        toggleKeyboardButton.setImageResource(R.drawable.voice_hide_keyboard);
                    } else {
                        toggleKeyboardButton.setImageResource(R.drawable.voice_show_keyboard);
                    }
                    deleteButton.setVisibility(View.VISIBLE);
                    callButton.setEnabled(true);
                    if (adapter != null) {
                        // Both the adapter's highlight keyword and the search use the raw buffer,
                        // not the spaced display text.
                        adapter.setKeyWord(dialBuffer.toString());
                        loadContacts(dialBuffer.toString());
                    }
                }
            }
        };

        phoneEdit.addTextChangedListener(textWatcher);

        // TYPE_NULL keeps the system soft keyboard from opening. Clicks and long clicks are still
        // enabled for the toggle and the copy popup.
        phoneEdit.setInputType(InputType.TYPE_NULL);
        phoneEdit.setClickable(true);
        phoneEdit.setLongClickable(true);

        // Tapping the number shows or hides the dial keyboard, the same way the toggle button
        // does. The icon depends on whether there is text.
        phoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getVisibility() != View.VISIBLE) {
                    toggleKeyboardButton.setImageResource(phoneEdit.getText().length() > 0
                            ? R.drawable.voice_hide_keyboard : R.drawable.voice_keyboard_back);
                    keyboard.setVisibility(View.VISIBLE);
                    keyboard.animate().translationY(0).setListener(null);
                    phoneNumLayout.animate().translationY(0);
                } else {
                    toggleKeyboardButton.setImageResource(phoneEdit.getText().length() > 0
                            ? R.drawable.voice_show_keyboard : R.drawable.voice_keyboard_back);
                    float targetY = keyboard.getHeight();
                    keyboard.animate().translationY(targetY).setListener(keyboardAnimListener);
                    phoneNumLayout.animate().translationY(targetY);
                }
            }
        });

        phoneEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The copy option appears only when there is text. Returning true consumes the
                // long press.
                boolean hasText = phoneEdit.getText().length() != 0;
                showCopyPopup(hasText);
                return true;
            }
        });
    }

    /**
     * Succeeds only when the text holds at least one phone number and at least one meeting id. A
     * null list counts as none. It uses the first of each and strips parentheses, so
     * "(010)12345678" is dialled as "01012345678" with call type 10. On false, nothing has been
     * called.
     */
    boolean tryCallSkype(String text) {
        List<String> phones = SkypeUtils.extractTelephones(text);
        List<String> meetingIds = SkypeUtils.extractMeetingIds(text);

        boolean success = false;

        if (phones != null && phones.size() > 0 && meetingIds != null && meetingIds.size() > 0) {
            String number = phones.get(0).replace("(", "").replace(")", "");
            // 拨打电话和skype
            InCallPresenter.getInstance().createDoubleCallWithSid(number, 10,
                    meetingIds.get(0));
            success = true;
        }

        return success;
    }

    /**
     * Looks up every view the other methods use. fromType has already been read in onCreate, so
     * the call icon can be chosen here.
     */
    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.listview_phone_list);
        noResultView = view.findViewById(R.id.no_result);
        callButton = (ImageButton) view.findViewById(R.id.btn_call);
        deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
        phoneEdit = (EditText) view.findViewById(R.id.edit_phone);
        keyboard = (DialKeyboardLayout) view.findViewById(R.id.keyboard);
        phoneNumLayout = (LinearLayout) view.findViewById(R.id.ll_phone_num);
        toggleKeyboardButton = (ImageButton) view.findViewById(R.id.btn_show_or_dismiss);
        if (fromType == FROM_CALL) {
            callButton.setImageResource(R.drawable.voice_call_phone_num_btn_selector);
        }
    }

    /**
     * A new popup is built on each long press. The field lets the button listeners dismiss the
     * current one.
     */
    PopupWindow copyPopup;
    /**
     * Raw clipboard text from the last paste. It is only read by the call button in call mode.
     */
    String pastedText;

    @SuppressLint("InflateParams")
    void showCopyPopup(boolean hasText) {
        View view = inflater.inflate(R.layout.voice_dial_phone_num_copy, null);
        copyPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        copyPopup.setContentView(view);
        Button copyButton = (Button) view.findViewById(R.id.copy);
        Button pasteButton = (Button) view.findViewById(R.id.paste);
        View divide = view.findViewById(R.id.divide);

        if (!hasText) {
            copyButton.setVisibility(View.GONE);
            divide.setVisibility(View.GONE);
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the raw buffer, so the display spaces are not included.
                ClipboardUtil.copyText(getActivity(), dialBuffer);
                copyPopup.dismiss();
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        ClipData dd = clipboard.getPrimaryClip();

                        if (dd != null && dd.getItemCount() > 0) {
                            CharSequence text = dd.getItemAt(0).getText();
                            if (text == null) {
                                copyPopup.dismiss();
                                return;
                            }

                            // Rebuilds the buffer from the clipboard, keeping only dial
                            // characters. For example, "Tel: 138-0013-8000" becomes "13800138000".
                            // Text with no dial characters leaves the buffer empty.
                            dialBuffer = new StringBuilder();

                            for (int i = 0, length = text.length(); i < length; i++) {
                                char k = text.charAt(i);

                                if (isDialChar(k)) {
                                    dialBuffer.append(k);
                                }
                            }

                            if (dialBuffer.length() > 11) {
                                int textSize = 29 - (dialBuffer.length() - 11) * 2;
                                phoneEdit.setTextSize(textSize > 23 ? textSize : 23);
                            } else {
                                phoneEdit.setTextSize(29);
                            }

                            // The raw text must be stored after setText. The watcher fired by
                            // setText clears pastedText.
                            phoneEdit.setText(formatDisplay(dialBuffer));
                            pastedText = text.toString();
                            phoneEdit.setSelection(phoneEdit.getText().length());
                        }
                    }
                }

                copyPopup.dismiss();
            }
        });

        if (hasText) {
            // Placed about 1.5 row heights above the number row, for example 90 pixels for a
            // 60-pixel row. It starts a third of the width across when both buttons show, and
            // halfway across with paste alone.
            copyPopup.showAsDropDown(phoneNumLayout, phoneNumLayout.getWidth() / 3, -(phoneNumLayout.getHeight() * 3 / 2));
        } else {
            copyPopup.showAsDropDown(phoneNumLayout, phoneNumLayout.getWidth() / 2, -(phoneNumLayout.getHeight() * 3 / 2));
        }
    }

    /**
     * Accepts digits plus the *, #, comma and semicolon characters. Paste uses it to drop
     * everything else.
     */
    boolean isDialChar(char k) {
        return Character.isDigit(k) || k == '*' || k == '#' || k == ',' || k == ';';
    }

    /**
     * The display name starts as the number, and callers replace it when a contact matched. Friend
     * id -1 and the given sort type mark the kind of entry. The entry is added already selected
     * and cannot be toggled.
     */
    ContactsSelectSort createSelectSort(String phoneNum, int type) {
        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setDisplayName(phoneNum);
        sort.setPhoneNum(phoneNum);
        sort.setFriendId(-1L);
        sort.setSortType(type);
        sort.setSelected(true);
        sort.setSelectable(false);
        return sort;
    }

    /**
     * Numbers starting with '1' get a space after 3 characters at lengths 4 to 7, so "1380013"
     * becomes "138 0013". At lengths 8 to 11 they also get a space after 7, so "13800138000"
     * becomes "138 0013 8000". Other numbers get a space after 4 characters at lengths 5 to 8, so
     * "01012345" becomes "0101 2345". Longer input is shown unspaced.
     */
    StringBuilder formatDisplay(StringBuilder sb) {
        StringBuilder target = new StringBuilder(sb);
        if (sb.length() > 0 && sb.charAt(0) == '1') {
            if (sb.length() > 3 && sb.length() <= 7) {
                target.insert(3, ' ');
            } else if (sb.length() > 7 && sb.length() <= 11) {
                // Inserting at 7 before 3 keeps both indexes relative to the unspaced text.
                target.insert(7, ' ');
                target.insert(3, ' ');
            }
        } else if (sb.length() > 0 && sb.length() > 4 && sb.length() <= 8) {
            target.insert(4, ' ');
        }
        return target;
    }

    /**
     * Opens a list dialog built from the voice_call_list array. The first item places a direct
     * call with the given type, and the second transfers the number to the device linkage. Both
     * then close the activity, and other positions do nothing.
     */
    void showCallOptions(final String phoneNumber, final int callType) {
        final List<String> phoneList = new ArrayList<>();
        phoneList.add(phoneNumber);
        String[] items = getResources().getStringArray(R.array.voice_call_list);
        DialogManager.getInstance().showListDialog(getActivity(), getString(R.string.voice_call_list_title),
                items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                InCallPresenter.getInstance().createDoubleStrange(phoneNumber, callType);
                                if (getActivity() != null)
                                    getActivity().finish();
                                break;
                            case 1:
                                // The guide dialog appears while the preference is 0. Its left
                                // button records that it was shown and then transfers. The right
                                // button returns without transferring or closing.
                                if (PreferenceUtil.getTransferGuideShown() == 0) {
                                    DialogManager.getInstance().showAlertDialog(getString(R.string.transfer_to_hibox_guid_title), getString(R.string.transfer_to_hibox_guid_msg), getString(R.string.button_know2), new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            PreferenceUtil.setTransferGuideShown(1);
                                            DeviceLinkageManager.source = 5;
                                            DeviceLinkageManager.getInstance().transferToHibox(getActivity(), null, phoneList);
                                            BusinessReport.reportHiboxTransfer(1);
                                            if (getActivity() != null)
                                                getActivity().finish();
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            return true;
                                        }
                                    });
                                } else {
                                    // Sets the shared static source to 5 before each transfer, in
                                    // both branches, then reports the transfer.
                                    DeviceLinkageManager.source = 5;
                                    DeviceLinkageManager.getInstance().transferToHibox(getActivity(), null, phoneList);
                                    BusinessReport.reportHiboxTransfer(1);
                                    if (getActivity() != null)
                                        getActivity().finish();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }


    /**
     * 请求权限，授权后才搜索本机通讯录
     */
    private void requestContactPermission() {
        // Called from onCreate, where the fragment is already attached to its activity.
        PermissionManager.with(getActivity())
                .readContacts()
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode, List<String> permissions, Object[] results) {
                        hasPermission = true;
                    }

                    @Override
                    public void onPermissionDenied(int requestCode, List<String> permissions, Object[] results, boolean[] somePermissionDenied) {
                        hasPermission = false;
                    }
                })
                .request();
    }

    /**
     * Empty keywords are ignored. Otherwise a background task searches the device address book
     * only when permission is granted and a context exists, and always searches in-app contacts.
     * It filters both and posts the results to the handler. The context is taken on the calling
     * thread before the task starts.
     */
    void loadContacts(final String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return;
        }

        final Context context = getActivity();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<ContactEntity> foundContacts = null;
                if (hasPermission && context != null) {
                    foundContacts = ContactsQueryUtil.searchContactsByPhone(context, keyword);
                    foundContacts = ContactManager.getInstance().filterContacts(foundContacts);
                }
                List<ContactEntity> foundHibox = ContactManager.getInstance().searchContacts(keyword);
                foundHibox = ContactManager.getInstance().filterContacts(foundHibox);
                // The keyword travels with the results so the handler can drop answers for input
                // that has since changed.
                Message message = handler.obtainMessage(DialHandler.MSG_CONTACTS_LOADED,
                        new Object[]{keyword, foundContacts, foundHibox});
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Holds the fragment only through a WeakReference, so queued messages and the UIEvent
     * registration do not keep it reachable. Messages that arrive after it is gone are ignored.
     */
    static class DialHandler extends Handler {
        public static final int MSG_CONTACTS_LOADED = 1;
        private final WeakReference<VoiceDialFragment> fragmentRef;

        DialHandler(VoiceDialFragment dialFragment) {
            fragmentRef = new WeakReference<>(dialFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoiceDialFragment dialFragment = fragmentRef.get();
            if (dialFragment != null) {
                switch (msg.what) {
                    case MSG_CONTACTS_LOADED:
                        Object[] result = (Object[]) msg.obj;
                        // Drops stale results. If "13" is typed and then "138", a late answer for
                        // "13" no longer matches the buffer and is discarded.
                        if (!result[0].equals(dialFragment.dialBuffer.toString())) {
                            break;
                        }
                        // A null device result means the device search was skipped, so the
                        // previous device list is kept.
                        if (result[1] != null) {
                            dialFragment.contacts = (List<ContactEntity>) result[1];
                        }
                        dialFragment.hiboxContacts = (List<ContactEntity>) result[2];
                        // Without permission only in-app matches reach the adapter, even if device
                        // contacts were kept from an earlier load.
                        if (dialFragment.hasPermission) {
                            dialFragment.adapter.setContacts(dialFragment.contacts, dialFragment.hiboxContacts);
                        } else {
                            dialFragment.adapter.setMatchedContacts(dialFragment.hiboxContacts);
                        }

                        // The no-result prompt shows only for a non-empty buffer with no matches.
                        // The list is hidden whenever the adapter is empty.
                        if (dialFragment.dialBuffer != null && dialFragment.dialBuffer.length() > 0) {
                            dialFragment.noResultView.setVisibility(dialFragment.adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            dialFragment.noResultView.setVisibility(View.GONE);
                        }
                        dialFragment.listView.setVisibility(dialFragment.adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                        break;
                    // 联系人变化事件，重新搜索
                    case 131136:
                    case 131137:
                    case 131138:
                        // Re-runs the search for the current buffer. loadContacts returns at once
                        // when the buffer is empty.
                        dialFragment.loadContacts(dialFragment.dialBuffer.toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
