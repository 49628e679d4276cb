package com.baidu.hi.common;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.emoji.EmojiData;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.listener.ChatEventListener;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The expression panel of an input bar: a grid of the emoji (EmojiData, Unicode drawn as text like
 * EmojiManager does), then in input mode the delete key (displayType 1), otherwise the user's
 * custom faces (CustomFaceManager), which can't go into text. It puts itself into the activity's
 * chat_expression_layout and tells its listener of taps, long presses and their release.
 */
public class ExpressionPanel extends GridView {
    private final List<ChatImageEntity> items = new ArrayList<>();
    private final BaseAdapter adapter = new FaceAdapter();
    private ChatEventListener expressListener;
    private boolean inputMode = true;
    private boolean pressing;

    public ExpressionPanel(Activity activity) {
        super(activity);
        setNumColumns(7);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (expressListener != null) {
                    expressListener.onExpressClickListener(items.get(position));
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                pressing = expressListener != null;
                if (pressing) {
                    expressListener.onExpressLongClickListener(ExpressionPanel.this, view, items.get(position));
                }
                return true;
            }
        });
        ((ViewGroup) activity.findViewById(R.id.chat_expression_layout)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        reload();
    }

    public void setExpressListener(ChatEventListener expressListener) {
        this.expressListener = expressListener;
    }

    /** Input mode (text being typed) shows the delete key; expression mode the custom faces. */
    public void setInputMode(boolean inputMode) {
        this.inputMode = inputMode;
        reload();
    }

    /** Reads the emoji and custom faces again; the faces are loaded first if nothing has yet. */
    public void reload() {
        if (CustomFaceManager.getInstance().getEmotionPages().isEmpty()) {
            CustomFaceManager.getInstance().reload(getContext());
        }
        items.clear();
        for (String code : EmojiData.defaultCodes) {
            ChatImageEntity emoji = new ChatImageEntity();
            emoji.isEmoji = true;
            emoji.isDefaultEmoji = true;
            emoji.emojiText = code;
            emoji.emotionId = code;
            items.add(emoji);
        }
        if (inputMode) {
            ChatImageEntity delete = new ChatImageEntity();
            delete.displayType = 1;
            items.add(delete);
        } else {
            items.addAll(CustomFaceManager.customFaces);
        }
        refresh();
    }

    /** Draws the cells again. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /** The panel takes the keyboard's place: it starts at its first row, a press preview ends. */
    public void onKeyboardHidden() {
        endPress();
        setSelection(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            endPress();
        }
        return super.onTouchEvent(ev);
    }

    private void endPress() {
        if (pressing) {
            pressing = false;
            expressListener.onExpressUpListener();
        }
    }

    /** Emoji and the delete key are text cells; custom faces are their image files. */
    private class FaceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).isEmoji || items.get(position).displayType == 1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatImageEntity item = items.get(position);
            View cell;
            if (getItemViewType(position) == 0) {
                TextView text = convertView != null ? (TextView) convertView : new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                text.setText(item.displayType == 1 ? "\u232B" : item.emojiText);
                cell = text;
            } else {
                SimpleDraweeView face = convertView != null ? (SimpleDraweeView) convertView : new SimpleDraweeView(getContext());
                ImageLoader.getInstance().loadLocalFile(item.localPath, null, face);
                cell = face;
            }
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(48f)));
            return cell;
        }
    }
}
