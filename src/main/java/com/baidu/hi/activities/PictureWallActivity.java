/*
 * Builds the picture wall of one chat. initView sets up a four-column grid, and initParam reads
 * the chat from the intent and loads its image messages on a TaskExecutor thread. Back on the UI
 * thread, the results are appended to the adapter and the grid scrolls to the picture requested.
 * The chat type decides which message store load reads.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PictureWallAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture wall of a chat: its stored image messages in a grid, oldest first, labelled by month.
 * Intent: "chat_id" (long), "chat_type" (int: 2 group, 6 topic, others single chats) and
 * "CURRENT_PICTURE_ITEM" (long, the s_basemsgid of the picture to scroll to).
 */
public class PictureWallActivity extends BaseActivity {
    /**
     * Number of grid columns; the same value is given to the adapter.
     */
    private static final int SPAN_COUNT = 4;

    private RecyclerView grid;
    private PictureWallAdapter adapter;
    private long chatId;
    private int chatType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picture_wall;
    }

    @Override
    protected void initView(Context context) {
        grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
    }

    /**
     * Uses grid, so initView must have run before this.
     */
    @Override
    protected void initParam(Context context) {
        chatId = getIntent().getLongExtra("chat_id", 0L);
        // Without the extra, type 1 falls to the single-chat branch of load.
        chatType = getIntent().getIntExtra("chat_type", 1);
        final long current = getIntent().getLongExtra("CURRENT_PICTURE_ITEM", 0L);
        // Tiles decode images at 200 by 200 pixels rather than at full size.
        adapter = new PictureWallAdapter(SPAN_COUNT, chatId, chatType, new ResizeOptions(200, 200));
        grid.setAdapter(adapter);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<PictureWallEntity> entities = load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Leaves the views alone when the screen is closing, since the load can
                        // finish after the user has left.
                        if (isFinishing()) {
                            return;
                        }
                        adapter.addAllLast(entities);
                        // Scrolls to the first entity whose s_basemsgid equals the requested one.
                        // With no match, no scroll happens.
                        for (int i = 0; i < entities.size(); i++) {
                            if (entities.get(i).getsBaseMsgId() == current) {
                                grid.scrollToPosition(i);
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread and wraps each stored picture message of the chat in an entity.
     * When the query returns null, it returns an empty list.
     */
    List<PictureWallEntity> load() {
        List<ChatMessage> messages;
        if (chatType == 2) {
            messages = GroupMessageDBUtil.getInstance().findPicMessages(chatId, chatType);
        } else if (chatType == 6) {
            messages = TopicMessageDBUtil.getInstance().findPendingPictureMessages(chatId);
        } else {
            messages = MessageDBUtil.forCurrentUser().listPicMessages(chatId, chatType);
        }
        List<PictureWallEntity> entities = new ArrayList<>();
        if (messages == null) {
            return entities;
        }
        long self = AccountManager.getInstance().getCurrentImid();
        for (ChatMessage message : messages) {
            PictureWallEntity entity = new PictureWallEntity();
            entity.message = message;
            entity.image = true;
            // The stored path carries the picture's size ("md5;w;h"); the tile loads the md5.
            message.unpackMediaSize();
            entity.fileName = message.getMediaPath();
            // Received pictures are credited to the other party, and sent ones to the signed-in
            // user.
            entity.fromUser = message.isInbound() ? message.getOppositeUid() : self;
            // The time is the key's bits above the low 20. For example, a key of 5 << 20 =
            // 5,242,880 gives 5.
            entity.uploadTime = message.getMsgKeyOne() >> 20;
            entity.label = DateUtil.formatTime(entity.uploadTime, "yyyy-MM");
            entities.add(entity);
        }
        return entities;
    }
}
