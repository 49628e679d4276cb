/*
 * Runs one chat screen whose views are built in code by initView; initParam fills the title, so
 * initView must run before it. chatId and chatType hold the shown chat and are shared state:
 * showChat swaps them and re-points the sender, receiver, draft presenter and ChatManager, and
 * asynchronous loads compare them when they return. Message pages come from MsgGetDiffTransaction
 * on TaskExecutor and go back through runOnUiThread into showMessages, which merges rows by msgId
 * and sends read acks. Sending goes through MsgSenderPresenter, whose ChatUiCallback methods here
 * insert and update rows. A message named in the intent is found by locateRequestedMessage, which
 * pages back until the row appears.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.activities.album.PreviewImageDetailsForSend;
import com.baidu.hi.bean.command.MessageReadAckCommand;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.ExpressionPanel;
import com.baidu.hi.common.chat.DraftPresenter;
import com.baidu.hi.common.chat.chatview.ChatParams;
import com.baidu.hi.common.chat.chatview.HeadsAdapter;
import com.baidu.hi.common.chat.listitem.ChatActionListener;
import com.baidu.hi.common.message.ChatUiCallback;
import com.baidu.hi.common.message.MsgDiffListener;
import com.baidu.hi.common.message.MsgGetDiffTransaction;
import com.baidu.hi.common.message.MsgReceiveCallback;
import com.baidu.hi.common.message.MsgReceiveProcessor;
import com.baidu.hi.common.message.MsgSenderPresenter;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatOperation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.card2.GroupCardManager;
import com.baidu.hi.listener.ChatEventListener;
import com.baidu.hi.listener.ChatStateListener;
import com.baidu.hi.location.widget.LocationDialog;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ChatOperationBuilder;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyInfo;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.AtTextUtils;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.widget.AutoLocateHorizontalView;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.OperationGridView;
import com.baidu.hi.widget.OperationScrollLayout;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天界面: 标题, 消息列表, 输入框, 发送键, 表情面板 (表情进输入框, 表情包和自定义表情直接发出) 和 "+" 操作面板 (图片, 拍照, 文件, 语音呼叫, 位置, 红包). 打开时从本地库和服务器取
 * 最近的一页消息 (下拉取更早的), 收到的和发出的消息加到列表末尾, 离开时留下草稿. 长按消息 "回复" 后发出的是回复; 群里输入 @ 选人.
 * Intent: "chatUserImid" 对方 imid 或群 id, "chat_intent_type" 会话类型 (1 单聊, 2 群, 6 话题, 7 公众号; 缺省 1);
 * "locate_msg_key" / "locate_msg_id2" 打开后定位到的消息. 界面开着时打开另一个会话, 它加入底部的头像条, 点头像切换会话.
 */
public class Chat extends SelectActivity implements ChatUiCallback, MsgReceiveCallback, ChatListView.ChatUiController,
        DraftPresenter.DraftView, ChatStateListener, ChatActionListener {
    /**
     * Passed to the album as its caller and to the camera preview as from_class_name.
     */
    private static final String TAG = "Chat";
    /**
     * How many messages each MsgGetDiffTransaction asks for, for the first page and for each
     * earlier page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * onActivityResult hands this request's result, or null when it was not RESULT_OK, to
     * draftPresenter.restoreDraftFromIntent.
     */
    private static final int REQUEST_AT = 10;
    /**
     * Request code of the camera intent; an OK result opens the send preview for photoFileName.
     */
    private static final int REQUEST_CAMERA = 4098;

    /**
     * Changed only by initParam and showChat; load callbacks compare against it to drop results
     * for a chat no longer shown.
     */
    private long chatId;
    private int chatType;
    private TextView titleView;
    private ChatListView chatListView;
    private EditText input;
    private View sendButton;
    private MsgSenderPresenter sender;
    private MsgReceiveProcessor receiver;
    private DraftPresenter draftPresenter;
    /**
     * True only while setDraftContent writes the input, so the TextWatcher neither marks the draft
     * dirty nor runs @ handling for text the user did not type.
     */
    private boolean settingDraft;
    /** The message to show on opening (ChatManager.locateMessage): its key, else its msgId2. */
    private String locateMsgKey;
    /**
     * 0 means no target. Both targets are cleared once the row is found, or when paging back
     * returns an empty page.
     */
    private long locateMsgId2;
    private View moreButton;
    private OperationScrollLayout operationPanel;
    /**
     * Visible only while a reply is pending; dismissReplyMsgView hides it together with clearing
     * replyInfo.
     */
    private TextView replyView;
    /** The message "回复" was picked on, and the part of it picked (null: all of it). */
    private ChatInformation replyInfo;
    /**
     * Passed as the last argument of sendReplyMessage.
     */
    private String replyCopyText;
    /** The camera's picture file (in Constant.CAMERA_DIR). */
    private String photoFileName;
    /** The chats opened on this screen, a head each in the strip. */
    private final List<ChatParams> chats = new ArrayList<>();
    /**
     * Built in initListener over the same chats list, so heads added later appear after
     * notifyDataSetChanged.
     */
    private HeadsAdapter headsAdapter;
    private AutoLocateHorizontalView headsView;
    private CheckBox expressionButton;
    private View expressionLayout;
    private ExpressionPanel expressionPanel;

    @Override
    protected void initParam(Context context) {
        // A missing extra gives chat id 0.
        chatId = getIntent().getLongExtra("chatUserImid", 0L);
        chatType = getIntent().getIntExtra("chat_intent_type", 1);
        locateMsgKey = getIntent().getStringExtra("locate_msg_key");
        locateMsgId2 = getIntent().getLongExtra("locate_msg_id2", 0L);
        // Needs titleView from initView and the chat fields set just above.
        titleView.setText(chatTitle());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newly opened chat.
        setIntent(intent);
        locateMsgKey = intent.getStringExtra("locate_msg_key");
        locateMsgId2 = intent.getLongExtra("locate_msg_id2", 0L);
        ChatParams opened = new ChatParams(intent.getIntExtra("chat_intent_type", 1), intent.getLongExtra("chatUserImid", 0L));
        // Avoids a second head when the same chat is opened again, as far as ChatParams equality
        // matches them.
        if (!chats.contains(opened)) {
            chats.add(opened);
        }
        // indexOf returns the instance already in the strip, so the head that gets refreshed is
        // the one the adapter shows, not the fresh copy.
        showChat(chats.get(chats.indexOf(opened)));
        // If showChat switched chats, the list is empty here: loadEarlierMessages finds no oldest
        // id and stops. The first-page callback of loadLatestMessages then calls this again.
        locateRequestedMessage();
    }

    /** Shows the chat of that head (its messages, title, draft); the strip shows once two chats are open. */
    private void showChat(ChatParams head) {
        // Choosing the current chat's head skips the reload and only refreshes the strip.
        if (head.getChatId() != chatId || head.getChatType() != chatType) {
            // Stores the outgoing chat's draft under its own id before chatId changes.
            draftPresenter.storeDraftToCache(chatId, chatType, input.getText());
            // The input starts empty: the new chat's draft, when it has one, fills it below.
            setDraftContent("", 0);
            chatId = head.getChatId();
            chatType = head.getChatType();
            titleView.setText(chatTitle());
            ChatManager.getInstance().setCurrentChat(chatId, chatType);
            // The sender is detached and attached around setChat so it is re-registered for the
            // new chat.
            sender.detach();
            sender.setChat(chatId, chatType);
            sender.attach();
            receiver.setChat(chatId, chatType);
            dismissReplyMsgView();
            // Drops the previous chat's rows; without this, the new page would merge into them.
            chatListView.getListAdapter().getMessages().clear();
            chatListView.getListAdapter().notifyDataSetChanged();
            // Rebuilt because the offered operations depend on chatType.
            populateOperationPages();
            // Runs after the input was emptied, so a chat with no cached draft shows an empty
            // input.
            draftPresenter.restoreDraftFromCache(chatId, chatType);
            loadLatestMessages();
        }
        head.updateFromMessage(null);
        headsAdapter.notifyDataSetChanged();
        // One open chat hides the strip; a second chat opened through onNewIntent makes it
        // visible.
        headsView.setVisibility(chats.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /** Scrolls to the message the intent names, once it is in the list; pages back while it is older than the rows. */
    private void locateRequestedMessage() {
        // Both targets unset means nothing was asked for.
        if (locateMsgKey == null && locateMsgId2 == 0L) {
            return;
        }
        List<ChatInformation> items = chatListView.getListAdapter().getMessages();
        for (int i = 0; i < items.size(); i++) {
            ChatInformation item = items.get(i);
            // Matches on the key when one was given, or on msgId2 when it is non-zero.
            if ((locateMsgKey != null && locateMsgKey.equals(item.getMsgKey()))
                    || (locateMsgId2 != 0L && item.getsMsgId2() == locateMsgId2)) {
                // Cleared before jumping, so later page loads do not scroll back to this row.
                locateMsgKey = null;
                locateMsgId2 = 0L;
                jumpToMessage(i);
                return;
            }
        }
        // Not loaded yet: the earlier-page callback calls this method again. The loop ends when
        // the row is found, when an empty page clears the targets, or when no oldest id exists; in
        // that last case it stops without clearing them.
        loadEarlierMessages();
    }

    @Override
    protected void initView(Context context) {
        // Built in code without a layout resource; the views are stacked vertically.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setPadding(24, 24, 24, 24);
        root.addView(titleView);
        chatListView = new ChatListView(context, null);
        // Zero height with weight 1 lets the list take whatever height the other rows leave.
        root.addView(chatListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setText(R.string.send);
        sendButton = send;
        bar.addView(send);
        Button more = new Button(context);
        more.setText(R.string.chat_operation_more);
        moreButton = more;
        bar.addView(more);
        expressionButton = new CheckBox(context);
        expressionButton.setId(R.id.chat_expressionbutton);
        expressionButton.setText(R.string.face_label);
        bar.addView(expressionButton);
        root.addView(bar);
        replyView = new TextView(context);
        replyView.setVisibility(View.GONE);
        root.addView(replyView);
        operationPanel = new OperationScrollLayout(context);
        operationPanel.setVisibility(View.GONE);
        root.addView(operationPanel);
        expressionLayout = new RelativeLayout(context);
        expressionLayout.setId(R.id.chat_expression_layout);
        expressionLayout.setVisibility(View.GONE);
        // The expression area gets a fixed height of 220 dp.
        root.addView(expressionLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(220f)));
        headsView = new AutoLocateHorizontalView(context);
        headsView.setVisibility(View.GONE);
        root.addView(headsView);
        setContentView(root);
        // Created only after setContentView, so the views carrying R.id.chat_expressionbutton and
        // R.id.chat_expression_layout are already in the window.
        expressionPanel = new ExpressionPanel(this);
        // The list calls back into the ChatUiController methods of this screen.
        chatListView.setUiController(this);
    }

    /**
     * The "+" panel: the operations the chat type offers, eight a page (R.layout.chat_operation_gridview), each
     * page telling this screen of a tap.
     */
    private void populateOperationPages() {
        // Picture, photo, file, voice call and location are added for every chat type.
        ChatOperationBuilder builder = new ChatOperationBuilder(chatType);
        builder.addPicOperation().addPhotoOperation().addFileOperation().addVoiceCallOperation().addLocationOperation();
        // Lucky money is offered in single (1), group (2) and topic (6) chats.
        if (chatType == 1 || chatType == 2 || chatType == 6) {
            builder.addLuckyMoneyOperation();
        }
        // The "like" lucky money is offered only in groups and topics. A type 7 chat therefore
        // gets just the five base operations.
        if (chatType == 2 || chatType == 6) {
            builder.addLikeLuckyMoneyOperation();
        }
        List<ChatOperation> lists = builder.getOperationLists();
        // Old pages are dropped, because showChat calls this again for the new chat type.
        operationPanel.removeAllViews();
        // The page count comes from the ChatOperationBuilder class, not from the size of lists.
        int dataNum = ChatOperationBuilder.getPageNum();
        for (int i = 0; i < dataNum; i++) {
            OperationGridView page = (OperationGridView) getLayoutInflater().inflate(R.layout.chat_operation_gridview, null);
            page.setBaseOperationListener(this);
            operationPanel.addView(page);
            // Page i covers operations i*8 up to (i+1)*8, exclusive. For example, page 1 holds
            // items 8 to 15.
            page.setOperations(i * 8, (i + 1) * 8, page.list, lists);
            page.refreshView();
        }
        // Reopening the panel starts on its first page.
        operationPanel.setmCurScreen(0);
    }

    @Override
    protected void initListener(Context context) {
        // Tells ChatManager this is the chat being shown.
        ChatManager.getInstance().setCurrentChat(chatId, chatType);
        chatListView.getListAdapter().setItemListener(this);
        // The opening chat is the first head. It must be added before HeadsAdapter receives the
        // list.
        chats.add(new ChatParams(chatType, chatId));
        headsAdapter = new HeadsAdapter(this, chats);
        headsAdapter.setOnHeadClickListener(new HeadsAdapter.OnHeadClickListener() {
            @Override
            public void setChatHeadItemListener(int pos) {
                showChat(chats.get(pos));
            }
        });
        headsView.setAdapter(headsAdapter);
        populateOperationPages();
        sender = new MsgSenderPresenter(this);
        sender.setChat(chatId, chatType);
        sender.attach();
        receiver = new MsgReceiveProcessor(this);
        receiver.setChat(chatId, chatType);
        receiver.init();
        draftPresenter = new DraftPresenter(this);
        // Only schedules the cache setup; the restore happens in onResume.
        draftPresenter.scheduleCacheInit(chatId, chatType);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!settingDraft) {
                    // Gets the cursor position along with the change, for @ handling in groups.
                    draftPresenter.onGroupAtTextChanged(chatId, chatType, s, start, before, count,
                            input.getSelectionStart());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingDraft) {
                    draftPresenter.markDirty(chatId, chatType, true);
                    draftPresenter.onEditableChanged(s);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw text that AtTextUtils makes from the editable, not the displayed
                // spans.
                String text = AtTextUtils.toRawText(input.getText());
                // Empty or whitespace-only input sends nothing.
                if (text.trim().length() > 0) {
                    // With a pending reply, the text goes out as a reply to replyInfo; otherwise
                    // as a plain message.
                    if (replyInfo != null) {
                        sender.sendReplyMessage(replyInfo, text, false, false, replyCopyText);
                    } else {
                        sender.sendNormalMessage(text, false, false);
                    }
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // Toggles the "+" panel after the keyboard is hidden.
                operationPanel.setVisibility(operationPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        expressionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                hideSoftKeyboard();
                // Opening or closing expressions always hides the "+" panel.
                operationPanel.setVisibility(View.GONE);
                expressionLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                if (checked) {
                    // The panel is reloaded each time it opens.
                    expressionPanel.reload();
                }
            }
        });
        expressionPanel.setExpressListener(new ChatEventListener() {
            @Override
            public void onExpressClickListener(ChatImageEntity entity) {
                // Remote stickers and custom faces are sent at once; a displayType 1 entry acts as
                // a delete key; an emoji is inserted into the text.
                if (entity.isRemote) {
                    sender.sendStickerMessage(ChatMessage.FACE_LABEL, entity.localPath);
                } else if (entity.isCustomFace) {
                    sender.sendCustomStickerMessage(entity);
                } else if (entity.displayType == 1) {
                    input.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else if (entity.isEmoji) {
                    int start = input.getSelectionStart();
                    Editable text = input.getEditableText();
                    CharSequence emoji = EmojiManager.getInstance().parseEmoji(entity.emojiText);
                    // Inserts at the cursor. With no cursor (-1), or with the cursor at the end (5
                    // in "hello"), the emoji is appended instead.
                    if (start < 0 || start >= text.length()) {
                        text.append(emoji);
                    } else {
                        text.insert(start, emoji);
                    }
                }
            }

            @Override
            public void onExpressLongClickListener(View anchor, View target, ChatImageEntity entity) {
            }

            @Override
            public void onExpressUpListener() {
            }
        });
        chatListView.setPullRefreshListViewListener(new PullRefreshListViewFooter.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down at the top loads the page before the oldest row.
                loadEarlierMessages();
            }

            @Override
            public void onLoadMore() {
                // There is no later page to load, so the footer is just reset.
                chatListView.resetFooterState();
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
        // The first page is loaded once everything above is wired.
        loadLatestMessages();
    }

    // ---- "+" 面板 ----

    @Override
    public void onOperationListener(ChatOperation chatOperation) {
        // Each operation is chosen by the string id it was built with.
        String id = chatOperation.operationId;
        // The panel closes before any action starts.
        operationPanel.setVisibility(View.GONE);
        if ("-2".equals(id)) {
            ActivityLauncher.startAlbum(this, 9, 0, TAG, null);
        } else if ("-1".equals(id)) {
            // The name is kept in a field so onActivityResult can rebuild the path under
            // Constant.CAMERA_DIR.
            photoFileName = ActivityLauncher.getFileName();
            ActivityLauncher.takePhoto(this, photoFileName, REQUEST_CAMERA);
        } else if ("-12".equals(id) || "-7".equals(id) || "-8".equals(id) || "-9".equals(id)) {
            Intent intent = new Intent(this, FileSendChooser.class);
            intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", chatId);
            intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", chatType);
            startActivity(intent);
        } else if ("-6".equals(id)) {
            // The call starts only after VoiceUtils.prepareCall reports done.
            VoiceUtils.prepareCall(this, new VoiceUtils.DoneCallback() {
                @Override
                public void onDone() {
                    InCallPresenter.getInstance().createDoubleCallByImid(chatId, 2);
                }
            });
        } else if ("-5".equals(id)) {
            InCallPresenter.getInstance().openMemberChooser(chatId, 4);
        } else if ("-17".equals(id)) {
            showLocationDialog();
        } else if ("-10".equals(id) || "-15".equals(id)) {
            // "-15" always sends a like lucky money. "-10" sends a one-getter lucky money in a
            // single chat and a random one otherwise; for example, "-10" in a type 2 group gives
            // START_FOR_MULTI_GETTER_RANDOM.
            String startFor = "-15".equals(id) ? LuckyMoneySend.START_FOR_MULTI_GETTER_LIKE
                    : chatType == 1 ? LuckyMoneySend.START_FOR_ONE_GETTER : LuckyMoneySend.START_FOR_MULTI_GETTER_RANDOM;
            Intent intent = new Intent(this, LuckyMoneySend.class);
            intent.putExtra(LuckyMoneySend.KEY_START_FOR, startFor);
            intent.putExtra(LuckyMoneySend.KEY_CHAT_TYPE, chatType);
            intent.putExtra(LuckyMoneySend.KEY_CHAT_ID, chatId);
            startActivity(intent);
        }
    }

    /** Where the phone last was (GPS, else network), to be sent once the user says so. */
    private void showLocationDialog() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        try {
            // Tries the GPS fix first and falls back to the network provider.
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            last = null;
        }
        // With no fix, only a toast is shown and nothing is sent.
        if (last == null) {
            ToastUtil.showToast(R.string.location_unknown);
            return;
        }
        final LocationEntity entity = new LocationEntity();
        entity.latitude = last.getLatitude();
        entity.longitude = last.getLongitude();
        entity.name = getString(R.string.operation_send_location);
        final LocationDialog dialog = new LocationDialog(this);
        dialog.setTitle(getString(R.string.operation_send_location));
        // The dialog shows the raw coordinates, "latitude, longitude".
        dialog.setMessage(entity.latitude + ", " + entity.longitude);
        dialog.setLeftButtonText(getString(R.string.button_send));
        // Only the send button remains; dismissing the dialog sends nothing.
        dialog.hideRightButton();
        dialog.setDismissable(true);
        dialog.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the location message is sent.
                dialog.dialog.dismiss();
                sender.sendLocationMessage(entity);
            }
        });
        dialog.dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AT) {
            draftPresenter.restoreDraftFromIntent(chatId, chatType, resultCode == RESULT_OK ? data : null);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && photoFileName != null) {
            Photo photo = new Photo(Constant.CAMERA_DIR + photoFileName);
            photo.fromCamera = true;
            Intent intent = new Intent(this, PreviewImageDetailsForSend.class);
            // The photo goes through PhotoCache under the intent's hash code; only that key
            // travels in the extras.
            PhotoCache.putPhotos(intent.hashCode(), new Photo[]{photo});
            intent.putExtra(PreviewImageDetailsForSend.KEY_IMAGES_ARRAY_ID, intent.hashCode());
            intent.putExtra("from_class_name", TAG);
            intent.putExtra("select_max_count", 1);
            startActivity(intent);
        }
    }

    private String chatTitle() {
        // Groups and topics take their name from GroupLogic, other chats from ContactManager3.
        if (chatType == 2 || chatType == 6) {
            Group group = GroupLogic.getInstance().getGroup(chatId);
            if (group != null) {
                return group.name;
            }
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(chatId);
            if (contact != null) {
                return contact.getShownName();
            }
        }
        // An unknown chat shows its numeric id; for example, chatId 12345 gives "12345".
        return String.valueOf(chatId);
    }

    /** 本地库 (不够时再问服务器) 里最近的消息; in a group, its members' cards too (the names above their rows). */
    private void loadLatestMessages() {
        // Only type 2 chats fetch member cards; topics (6) do not.
        if (chatType == 2) {
            GroupCardManager.getInstance().requestCards(chatId, 0L, new GroupCardManager.GetCardsCallback() {
                @Override
                public void onSuccess(List<GroupCard> cards) {
                    // Posted to the list's thread, because the callback thread is not known; it
                    // only redraws rows with the new cards.
                    chatListView.post(chatListView.getListAdapter()::notifyDataSetChanged);
                }
            });
        }
        // Captured so a page that arrives after a chat switch can be told apart.
        final long requestedChatId = chatId;
        final int requestedChatType = chatType;
        // Start id 0L asks for the latest page, while loadEarlierMessages passes its oldest id.
        TaskExecutor.getInstance().execute(new MsgGetDiffTransaction(chatType, chatId, true, 0L, PAGE_SIZE, 10000L,
                false, new MsgDiffListener() {
            @Override
            public void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
                                            final List<ChatInformation> messageList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page is dropped if another chat is shown by now.
                        if (requestedChatId != chatId || requestedChatType != chatType) {
                            return;
                        }
                        showMessages(messageList);
                        // Scrolls to the bottom only when no message is waiting to be located.
                        if (locateMsgKey == null && locateMsgId2 == 0L) {
                            chatListView.scrollToLast();
                        }
                        locateRequestedMessage();
                    }
                });
            }
        }));
    }

    /** Pulled down at the top: the page of messages before the oldest one shown. */
    private void loadEarlierMessages() {
        long oldest = 0L;
        // Keeps the first row in list order that has msgId above 0 and is not type 6; for example,
        // msgIds 0, 105, 110 give 105.
        for (ChatInformation info : chatListView.getListAdapter().getMessages()) {
            if (oldest == 0L && info.getMsgId() > 0 && !info.isType6()) {
                oldest = info.getMsgId();
            }
        }
        // With no such row there is nothing to page back from, so the header is reset and the load
        // stops.
        if (oldest == 0L) {
            chatListView.resetHeaderState();
            return;
        }
        TaskExecutor.getInstance().execute(new MsgGetDiffTransaction(chatType, chatId, true, oldest, PAGE_SIZE, 10000L,
                false, new MsgDiffListener() {
            @Override
            public void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
                                            final List<ChatInformation> messageList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(messageList);
                        chatListView.resetHeaderState();
                        // An empty page means the target is not in the history, so the targets are
                        // cleared to end the locate loop.
                        if (messageList == null || messageList.isEmpty()) {
                            locateMsgKey = null;
                            locateMsgId2 = 0L;
                        }
                        locateRequestedMessage();
                    }
                });
            }
        }));
    }

    /** New messages join the list; a changed one (recalled, updated) takes its row's place. */
    private void showMessages(List<ChatInformation> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<ChatInformation> added = new ArrayList<>();
        for (ChatInformation info : list) {
            // Link spans are built before the row is shown.
            info.buildLinkSpans(this);
            // A row already listed keeps its place; only rows not listed are appended.
            if (!replaceRow(info, true)) {
                added.add(info);
            }
        }
        chatListView.addMessages(null, added);
        // Marks read the whole page, including rows that replaced existing ones.
        markRead(list);
    }

    /**
     * A stored message the list already shows takes its row's place; says whether it did. A stored copy
     * (keepRowState) keeps the sent status and key the send's answers gave the row (updateMessageStatus): a copy
     * read before them lags. The message being sent is itself what those answers update.
     */
    private boolean replaceRow(ChatInformation info, boolean keepRowState) {
        List<ChatInformation> rows = chatListView.getListAdapter().getMessages();
        // A message with msgId 0 or below never matches, so it is always added as a new row.
        for (int i = 0; info.getMsgId() > 0 && i < rows.size(); i++) {
            if (rows.get(i).getMsgId() == info.getMsgId()) {
                if (keepRowState) {
                    info.setSentStatus(rows.get(i).getSentStatus());
                    // A zero key on the row does not overwrite the copy's key.
                    if (rows.get(i).getMsgKeyOne() != 0) {
                        info.setMsgKeyOne(rows.get(i).getMsgKeyOne());
                    }
                }
                // Only swaps the object in the adapter's list; callers refresh the view.
                rows.set(i, info);
                return true;
            }
        }
        return false;
    }

    /**
     * The other side's messages now on screen are read: the chat's unread count goes and their
     * senders get a read ack (msg_read_ack).
     */
    private void markRead(List<ChatInformation> shown) {
        // Clears the chat's unread count, whether or not any acks follow.
        MessageReadManager.getInstance().markAllReadAsync(chatId, chatType);
        List<MsgAckEntity> acks = new ArrayList<>();
        for (ChatInformation info : shown) {
            // Only rows whose isMsgInOut() is false and that have a key above 0 are acked.
            if (!info.isMsgInOut() && info.getMsgKeyOne() > 0) {
                MsgAckEntity ack = new MsgAckEntity();
                ack.type = info.getMsgType();
                ack.from = info.from;
                ack.toId = info.toId;
                ack.sMsgId2 = info.getsMsgId2();
                ack.sBaseMsgId = info.getMsgKeyOne();
                acks.add(ack);
            }
        }
        if (!acks.isEmpty()) {
            // All acks go out in one command; none is sent for an empty list.
            NetworkManager.getInstance().send(new MessageReadAckCommand(acks));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Claims the current chat again after another screen may have changed it.
        ChatManager.getInstance().setCurrentChat(chatId, chatType);
        receiver.resume();
        // Refills the input from the draft cache each time the screen returns.
        draftPresenter.restoreDraftFromCache(chatId, chatType);
    }

    @Override
    protected void onPause() {
        // The input is stored into the cache before all drafts are written to the database, so the
        // current text is part of that write.
        draftPresenter.storeDraftToCache(chatId, chatType, input.getText());
        draftPresenter.storeAllDraftsToDB();
        receiver.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The chat stays the current one while its own screens (album, preview) cover it: they send to it.
        if (ChatManager.getInstance().isNotified(chatId, chatType)) {
            ChatManager.getInstance().setCurrentChat(0L, 0);
        }
        // Detaches the sender and unregisters the receiver so neither keeps calling this screen
        // after it is destroyed.
        sender.detach();
        receiver.unregister();
        super.onDestroy();
    }

    // ---- 发消息的界面回调 ----

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void insertItemIntoEnd(ChatInformation chatInformation) {
        // The sent row gets link spans like received rows.
        chatInformation.buildLinkSpans(this);
        // The first page, read while this message was being stored, may list it already: the sent one takes that row.
        if (replaceRow(chatInformation, false)) {
            // replaceRow does not redraw, so the adapter is notified here.
            chatListView.getListAdapter().notifyDataSetChanged();
        } else {
            chatListView.setAddView(chatInformation);
        }
    }

    @Override
    public void dismissReplyMsgView() {
        replyInfo = null;
        replyCopyText = null;
        replyView.setVisibility(View.GONE);
    }

    @Override
    public void clearEditText() {
        // This write is not guarded by settingDraft, so the TextWatcher marks the draft as
        // changed.
        input.setText("");
    }

    @Override
    public void uploadImageThumbnail(String thumbnailPath, String oldThumbnailPath) {
        // The whole list is redrawn so the image row shows the new thumbnail.
        chatListView.getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void uploadImageProgress(int percentage, String filePath) {
        // Each progress step redraws the whole list.
        chatListView.getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void updateMessageStatus(ChatInformation chatInformation) {
        // The list finds the row of this message and updates it.
        chatListView.setUpdateView(chatInformation);
    }

    // ---- 收消息 ----

    @Override
    public void showAndReceiveChatInformationList(final List<ChatInformation> chatInfoList) {
        // May be called off the UI thread, so the merge is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessages(chatInfoList);
            }
        });
    }

    @Override
    public void showAndReceiveNeedDeleteMsg(final List<ChatInformation> chatInformations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : chatInformations) {
                    // Each deleted message is removed by its MsgKeyOne, one call per message.
                    chatListView.setRemoveView(Collections.singletonList(info.getMsgKeyOne()));
                }
            }
        });
    }

    @Override
    public void showAndReceiveOtherChatInformationList(boolean schemeMatched, List<ChatInformation> chatInformationList,
                                                       int messageType, long otherChatId) {
        // Messages of other chats show in the conversation list, not here.
    }

    @Override
    public void showAndSendChatInformationList(final List<ChatInformation> sendList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : sendList) {
                    // Each sent message updates its own row.
                    chatListView.setUpdateView(info);
                }
            }
        });
    }

    // ---- 列表的界面控制 ----

    @Override
    public long getChatImid() {
        return chatId;
    }

    @Override
    public int getChatType() {
        return chatType;
    }

    @Override
    public boolean isLocateMode() {
        // Returns false: the screen never runs in locate mode.
        return false;
    }

    @Override
    public void showUnreadTip() {
    }

    @Override
    public void hideUnreadTip() {
    }

    @Override
    public boolean isBackToBottomEnabled() {
        return false;
    }

    @Override
    public boolean isBackToBottomShown() {
        return false;
    }

    @Override
    public void showBackToBottom() {
    }

    @Override
    public void hideBackToBottom() {
    }

    @Override
    public void locateMessage(int locateType, long msgKeyOne, long msgId2) {
        // Type 1 means jump to the newest row. Other types search the loaded rows by key and do
        // nothing when the row is not loaded; unlike locateRequestedMessage, no earlier pages are
        // fetched.
        if (locateType == 1) {
            chatListView.scrollToLast();
            return;
        }
        List<ChatInformation> items = chatListView.getListAdapter().getMessages();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMsgKeyOne() == msgKeyOne) {
                jumpToMessage(i);
                return;
            }
        }
    }

    @Override
    public void onChatClick() {
        hideSoftKeyboard();
    }

    @Override
    public void showFastLocateToLatest() {
    }

    @Override
    public int getUnreadVisibleThreshold() {
        // Returns 1 as the threshold for the unread tip.
        return 1;
    }

    @Override
    public void showReplyMessage(ChatInformation chatInformation, String restr) {
        replyInfo = chatInformation;
        replyCopyText = restr;
        // Two lines: the reply's summary in the msg_reply_name string, then the replied text,
        // built from restr when a part was picked.
        replyView.setText(getString(R.string.msg_reply_name, ChatManager.getInstance().buildReplySummary(this, chatInformation, false))
                + "\n" + ChatManager.getInstance().buildReplyText(this, chatInformation, true, restr));
        replyView.setVisibility(View.VISIBLE);
        // Focus moves to the input so the reply can be typed.
        input.requestFocus();
    }

    @Override
    public void jumpToMessage(int position) {
        // List positions count header rows; for example, row 3 with one header selects position 4.
        chatListView.setSelection(position + chatListView.getHeaderViewsCount());
    }

    @Override
    public void startCommonLoading(String tip) {
        LoadingDialogUtil.show(this, tip);
    }

    /** Shows its tip once the loading is gone; the result may come on any thread, even before the loading started. */
    @Override
    public void dismissCommonLoading(final String tip) {
        // Posted to the list's thread, so the dismiss runs after a show that is already queued.
        chatListView.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogUtil.dismiss();
                ToastUtil.showToast(tip);
            }
        });
    }

    @Override
    public void sendFailMessage(ChatInformation info) {
        // Resending a failed message is left to the sender.
        sender.sendFailMessage(info);
    }

    @Override
    public void locateHistoryMessage(int top, long sessionType, long sessName, long serialnum, long offset) {
    }

    @Override
    public boolean isReadAckEnabled() {
        // Returns true: the list sends read acks.
        return true;
    }

    @Override
    public void onScrolledAwayFromBottom() {
    }

    // ---- 草稿 ----

    @Override
    public void setDraftContent(CharSequence content, int cursorPos) {
        settingDraft = true;
        input.setText(content);
        // The cursor is clamped to the text; a cursorPos of 10 with a draft of length 4 gives 4.
        input.setSelection(Math.min(cursorPos, input.length()));
        // Cleared right after the write, so the user's next keystroke is tracked again.
        settingDraft = false;
    }

    @Override
    public boolean inputViaAudio() {
        return false;
    }

    @Override
    public void toggleSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Toggles the keyboard whether it is shown or hidden.
            imm.toggleSoftInput(0, 0);
        }
    }

    @Override
    public void toggleSoftKeyboardWithKpsConflict() {
        // Handled the same way as a plain toggle.
        toggleSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hidden using the input's window token.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    // ---- 多选与删除 (列表项和适配器调用) ----

    /** 长按 "多选": 输入栏让位给选择. */
    public void changeMessageChooserMode(boolean chooser) {
        // Sending is disabled in chooser mode and enabled again when it ends.
        sendButton.setEnabled(!chooser);
    }

    public void setBatchSelectBtnNormal() {
        // Each batch-select button state only disables send.
        sendButton.setEnabled(false);
    }

    public void setBatchSelectBtnDisable() {
        sendButton.setEnabled(false);
    }

    public void initBatchSelectBtn() {
        sendButton.setEnabled(false);
    }

    public void hideViewForBatchSelect() {
        // The input is hidden, not just disabled.
        input.setVisibility(View.GONE);
    }

    // ---- 消息行的动作 ----

    /** A lucky money tapped in the chat: asked at the service whether it can be opened, then its envelope. */
    @Override
    public void onLuckyMoneyClick(LuckyMoneyInfo info) {
        LuckyMoneyLogic.getInstance().tryOpen(info.getMoneyId(), new LuckyMoneyLogic.Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                // Without data, only the error is toasted; a null error shows as "null".
                if (data == null) {
                    ToastUtil.showToast(String.valueOf(error));
                    return;
                }
                Intent intent = new Intent(Chat.this, LuckyMoneyActivity.class);
                intent.putExtra(LuckyMoneyActivity.FRAGMENT_KEY, LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT);
                // The open-envelope screen receives the service's answer wrapped in a
                // LuckyMoneyTryOpenEvent.
                intent.putExtra(LuckyMoneyActivity.PARCELABLE_KEY, new LuckyMoneyTryOpenEvent(data));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onItemAction(ExtraItem action, ChatInformation chatInfo) {
    }

    @Override
    public void onItemToggle(ExtraItem action, boolean toggle) {
    }

    @Override
    public void onLuckyMoneyAction(LuckyMoneyChannelMessage message, boolean disabled) {
    }

    @Override
    public void onChatItemClick(ChatInformation msg) {
        hideSoftKeyboard();
    }

    @Override
    public void onAddMemberClick() {
    }

    @Override
    public void onAtAllClick() {
    }

    @Override
    public void onEditHeadClick() {
    }

    @Override
    public void hideInputMethod() {
        hideSoftKeyboard();
    }

    @Override
    public void onInputChanged() {
    }

    @Override
    public boolean isIdle() {
        return true;
    }

    @Override
    public void onMessageAction(int type, long msgKey, String msgType) {
    }

    @Override
    public boolean isInputEnabled() {
        // Reports the input's enabled state.
        return input.isEnabled();
    }

    /** 删除一条消息: 服务器和本地库都删掉, 再从列表去掉. */
    public void deleteMsgForSure(ChatInformation chatInformation) {
        // The row is removed only when sendDeleteMsg reports success; on failure the row stays.
        if (MessageLogic.getInstance().sendDeleteMsg(chatInformation)) {
            chatListView.setRemoveView(Collections.singletonList(chatInformation.getMsgKeyOne()));
        }
    }
}
