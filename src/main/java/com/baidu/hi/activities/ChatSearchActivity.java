/*
 * Loads recent messages of one conversation on a background task, then filters them in memory as
 * the user types. The load result replaces history on the UI thread and runs filter. Each text
 * change runs filter again, which rebuilds found and the adapter together, so a row's position
 * indexes found. Tapping a row opens the chat at that message's key. Subclasses narrow the matches
 * by overriding accepts.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.message.MsgDiffListener;
import com.baidu.hi.common.message.MsgGetDiffTransaction;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 在一个会话的聊天记录里找字: 取最近的消息, 按输入的文字筛选; 点一条回到聊天, 定位到这条消息 ("locate_msg_key").
 * Intent (字符串): "chat_intent_chatId" 会话 id, "chat_intent_type" 会话类型.
 */
public class ChatSearchActivity extends BaseActivity {
    /**
     * Passed to MsgGetDiffTransaction as the size of history to ask for.
     */
    private static final int HISTORY_SIZE = 500;

    /**
     * Protected so that subclasses can see which conversation is being searched.
     */
    protected long chatId;
    protected int chatType;
    /**
     * Every loaded message; filter reads it, and each load result replaces its contents whole.
     */
    private final List<ChatInformation> history = new ArrayList<>();
    /** The messages the list shows, row for row. */
    private final List<ChatInformation> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText keyword;

    /**
     * The extras arrive as strings, so a missing (null), empty or non-numeric value gives 0
     * instead of throwing: "12345" gives 12345, "abc" gives 0.
     */
    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    protected void initView(Context context) {
        chatId = parse(getIntent().getStringExtra("chat_intent_chatId"));
        // Parsed as a long and then narrowed to int.
        chatType = (int) parse(getIntent().getStringExtra("chat_intent_type"));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        keyword = new EditText(context);
        keyword.setSingleLine(true);
        root.addView(keyword);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // A height of 0 with weight 1 lets the list take the space left between the input box and
        // the empty label.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView empty = new TextView(context);
        empty.setText(R.string.search_no_result_fail);
        root.addView(empty);
        // The label shows while the adapter is empty, both before the load returns and when
        // nothing matches.
        list.setEmptyView(empty);
        setContentView(root);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit and filters the history already in memory; nothing is
                // reloaded.
                filter();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes found because filter fills found and the adapter in the same
                // order.
                IntentUtil.startActivity(ChatSearchActivity.this, Chat.class, "chatUserImid", chatId,
                        "chat_intent_type", chatType, "locate_msg_key", found.get(position).getMsgKey());
            }
        });
        TaskExecutor.getInstance().execute(new MsgGetDiffTransaction(chatType, chatId, false, 0L, HISTORY_SIZE, 10000L,
                false, new MsgDiffListener() {
            @Override
            public void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
                                            final List<ChatInformation> messageList) {
                // The adapter and history are changed on the UI thread, the same thread the text
                // watcher calls filter on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes a repeated result replace the history rather than
                        // add to it; a null list leaves the history empty.
                        history.clear();
                        if (messageList != null) {
                            history.addAll(messageList);
                        }
                        filter();
                    }
                });
            }
        }));
    }

    /** 这条消息属于要找的范围 (成员的消息等). */
    protected boolean accepts(ChatInformation info) {
        // The base class accepts every message.
        return true;
    }

    private void filter() {
        // The keyword and the message text are lowercased with the same locale, so matching
        // ignores case: typing " Hel " matches "hello". An empty keyword matches every message
        // that has text.
        String word = keyword.getText().toString().trim().toLowerCase(Locale.getDefault());
        adapter.clear();
        found.clear();
        for (ChatInformation info : history) {
            String text = info.getDisplayMsg();
            // Messages with no display text are skipped.
            if (text != null && accepts(info) && text.toLowerCase(Locale.getDefault()).contains(word)) {
                found.add(info);
                adapter.add(info.getDisplayName() + ": " + text);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
