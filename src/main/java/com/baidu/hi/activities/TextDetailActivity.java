/*
 * Shows a chat message's text in a large, selectable TextView inside a ScrollView. launch puts the
 * text under "text_detail_content" and initView reads it back.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.entity.ChatInformation;

/**
 * 双击文字消息: 整屏显示它的文字, 可以选中复制.
 */
public class TextDetailActivity extends BaseActivity {

    public static void launch(Context context, ChatInformation chatInformation, CharSequence content) {
        Intent intent = new Intent(context, TextDetailActivity.class);
        // Content passed by the caller wins; a null content falls back to the message's plain
        // text.
        intent.putExtra("text_detail_content", content == null ? chatInformation.getPlainText() : content);
        context.startActivity(intent);
    }

    @Override
    protected void initView(Context context) {
        TextView text = new TextView(context);
        text.setTextSize(20);
        text.setPadding(32, 32, 32, 32);
        // Lets the user select and copy any part of the text.
        text.setTextIsSelectable(true);
        text.setText(getIntent().getCharSequenceExtra("text_detail_content"));
        ScrollView root = new ScrollView(context);
        root.addView(text);
        setContentView(root);
    }
}
