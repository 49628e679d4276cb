package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baidu.hi.adapter.OptionGridAdapter;
import com.baidu.hi.entity.ChatOperation;
import com.baidu.hi.listener.ChatStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the chat operation panel: a grid of operations; a tap goes to the chat input.
 */
public class OperationGridView extends GridView {

    public final List<ChatOperation> list = new ArrayList<>();
    private ChatStateListener listener;

    public OperationGridView(Context context) {
        super(context);
    }

    public OperationGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseOperationListener(ChatStateListener listener) {
        this.listener = listener;
    }

    /** Fills target with the operations of source from index from up to (not including) to. */
    public void setOperations(int from, int to, List<ChatOperation> target, List<ChatOperation> source) {
        target.clear();
        if (source != null) {
            target.addAll(source.subList(Math.min(from, source.size()), Math.min(to, source.size())));
        }
    }

    /** Shows the page's operations. */
    public void refreshView() {
        final OptionGridAdapter adapter = new OptionGridAdapter(getContext(), this, list);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object operation = adapter.getItem(position);
                if (operation != null && listener != null) {
                    listener.onOperationListener((ChatOperation) operation);
                }
            }
        });
    }
}
