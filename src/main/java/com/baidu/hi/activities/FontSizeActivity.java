/*
 * Previews and saves the chat font size. A seek bar moves in steps of 20, and each step matches
 * one entry of FontSizeManager.sizeOffsets. initParam sets the bar to the saved index and fills
 * the chat bubbles in the content layout: the first child is a right-hand message and the rest are
 * left-hand messages. onRangeChanged turns the bar value back into an index, saves that offset,
 * and resizes every bubble to the offset plus 16 sp. leftText and rightText are shared between
 * these two methods.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.FontSizeManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.RangeSeekBar;
import com.baidu.hi.widget.SelectableTextViewWrapper;

/**
 * 设置聊天中字体大小页面
 */
public class FontSizeActivity extends BaseActivity implements RangeSeekBar.OnRangeChangedListener{
    private static final String TAG = "FontSizeActivity";

    private LinearLayout content;

    private RangeSeekBar rangeSeekBar;

    private SelectableTextViewWrapper rightText;
    /**
     * Six colours and six sizes, handed to the seek bar in initParam.
     */
    private static final String[] textColor = new String[]{
            "#3c3d3e", "#9c9d9e", "#3c3d3e", "#3c3d3e", "#3c3d3e", "#3c3d3e"
    };
    private static final int[] textSize = new int[]{14, 16, 18, 20, 22, 24};
    /**
     * Holds one text view for each content child after the first, so child i is stored at
     * leftText[i-1].
     */
    private SelectableTextViewWrapper[] leftText;

    @Override
    protected int getLayoutId() {
        return R.layout.font_size;
    }

    @Override
    protected void initView(Context context) {
        content = (LinearLayout)findViewById(R.id.content);
        rangeSeekBar = (RangeSeekBar)findViewById(R.id.range_seekbar);
    }

    @Override
    protected void initParam(Context context) {
        rangeSeekBar.setTextColor(textColor);
        rangeSeekBar.setTextSize(textSize);
        int sizeIndex = FontSizeManager.getFontSizeIndex(this);
        // Turns the saved index into a bar position; index 3 gives 60.0.
        rangeSeekBar.setValue((float) (sizeIndex * 20.0));

        // 第一个item为右侧消息，其余为左侧消息
        View itemLayout;
        // Needs at least one child, because child 0 is the right bubble and is not stored here.
        leftText = new SelectableTextViewWrapper[content.getChildCount() - 1];
        for (int i = 0; i < content.getChildCount(); i++) {
            itemLayout = content.getChildAt(i);
            if (i == 0) {
                rightText = (SelectableTextViewWrapper)itemLayout.findViewById(R.id.chat_item_right_text_content);
                // Text size in sp is the saved offset plus 16, the same formula onRangeChanged
                // uses.
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeManager.sizeOffsets[sizeIndex] + 16.0F);
                View rightContent = itemLayout.findViewById(R.id.content_view);
                rightContent.setBackgroundResource(R.drawable.chat_item_right_selector);
                rightText.setText(R.string.preview_font_size);
            } else {
                // The second child shows the drag hint, and every later left bubble shows the
                // choose-a-size text.
                if (i == 1) {
                    leftText[i-1] = (SelectableTextViewWrapper)itemLayout.findViewById(R.id.chat_item_left_text_content);
                    leftText[i-1].setText(R.string.drag_change_font_size);
                } else {
                    String text = getString(R.string.choose_suitable_font);;
                    leftText[i-1] = (SelectableTextViewWrapper)itemLayout.findViewById(R.id.chat_item_left_text_content);
                    leftText[i-1].setText(text);
                }
                ImageView leftHead = (ImageView)itemLayout.findViewById(R.id.chat_item_left_text_head);
                leftHead.setImageResource(R.drawable.default_headicon_online);
                leftText[i-1].setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeManager.sizeOffsets[sizeIndex] + 16.0F);
                View leftContent = itemLayout.findViewById(R.id.chat_content);
                leftContent.setBackgroundResource(R.drawable.chat_item_left_selector);
                // The nickname is hidden, so the preview shows only the avatar and the bubble.
                itemLayout.findViewById(R.id.chat_item_left_text_nickname).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        // No handler is needed, since this page posts no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        rangeSeekBar.setOnRangeChangedListener(this);
    }

    @Override
    public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
        LogUtil.d(TAG, "---onRangeChanged---"+leftValue+"    "+rightValue + "  " + isFromUser);
        // Changes are saved and applied only when the bar reports isFromUser as false.
        if (!isFromUser) {
            FontSizeManager fontSizeManager = FontSizeManager.getInstance();
            // The index comes from truncating leftValue / 20; 40 gives index 2, and 59.9 also
            // gives 2.
            fontSizeManager.setFontSize(this, FontSizeManager.sizeOffsets[(int) (leftValue / 20.0F)]);
            // Child 0 is resized through rightText and every other child through leftText[i-1],
            // matching how initParam filled them.
            for (int i = 0; i < content.getChildCount(); i++) {
                if (i == 0) {
                    rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeManager.sizeOffsets[(int) (leftValue / 20.0F)] + 16.0F);
                } else {
                    leftText[i-1].setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeManager.sizeOffsets[(int) (leftValue / 20.0F)] + 16.0F);
                }
            }
        }
    }
}
