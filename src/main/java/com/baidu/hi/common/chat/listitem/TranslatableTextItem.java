/*
 * Base for app-style chat text items that can show a translation below the original text.
 * bindTranslation looks up the TranslateLogic state for the message key. It sets a progress,
 * success or failure label and, on success, formats the translated string and places it under a
 * divider in translationContainer. initListener wires long-click and click handling onto the
 * translation views. The LinkMovementMethod is shared by all binds of this item.
 */
package com.baidu.hi.common.chat.listitem;


import com.baidu.hi.emoji.EmojiManager;
import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.longclick.ChatItemActions;
import com.baidu.hi.common.chat.click.ChatItemBinder;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.utils.AtStyleSpan;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.SelectableTextViewWrapper;

public abstract class TranslatableTextItem extends ChatAppItemBase {

    MessageContentRenderer chatDisplayHelper;

    SelectableTextViewWrapper selectableText;
    LinearLayout translationContainer;
    View divider;
    TextView translatedText;
    TextView translationStatus;
    /**
     * Clears the touched flag on press and drops the selection on release, so links in the
     * translation do not stay highlighted after a tap.
     */
    private final LinkMovementMethod linkMovementMethod = new LinkMovementMethod() {
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setTouched(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    };

    TranslatableTextItem(Context context, int layoutRes, ChatListView listView) {
        super(context, layoutRes, listView);
    }

    public SelectableTextViewWrapper getSelectableText() {
        return selectableText;
    }

    public LinearLayout getTranslationContainer() {
        return translationContainer;
    }


    @Override
    public void initListener() {
        // The parent's listeners come first. Then long-click actions go on the container and the
        // translated text, and the click binder goes on the translated text.
        super.initListener();
        new ChatItemActions(context, this, translationContainer)
                .bindLongClickListener();
        new ChatItemBinder(context, this)
                .bind(translatedText);
        new ChatItemActions(context, this, translatedText)
                .bindLongClickListener();
    }

    @Override
    public View getContentView() {
        return selectableText;
    }

    @Override
    public View getBubbleView() {
        return selectableText;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }

    void bindTranslation() {
        // Resetting all three views up front keeps a recycled item from showing another message's
        // translation; the early returns below rely on this.
        divider.setVisibility(View.GONE);
        translatedText.setVisibility(View.GONE);
        translationStatus.setVisibility(View.GONE);

        // Nothing is shown for empty original text or when no translation state exists for this
        // message key.
        if (StringUtils2.isNull(selectableText.getText().toString())) {
            return;
        }


        final TranslateLogic.State state = TranslateLogic.getInstance().getState(
                chatInformation.getMsgKey());
        if (state == null) {
            return;
        }
        // For a text scale of 2 the status label is 14 dip and the translated text 18 dip (12 and
        // 16 plus the scale).
        translationStatus
                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
        switch (state) {
            case PROCESS:
                translationStatus.setVisibility(View.VISIBLE);
                translationStatus.setText(R.string.translate_progress);
                break;
            case SUCCESS:
                final String translated = TranslateLogic.getInstance().getTranslation(
                        chatInformation.getMsgKey());
                // When the state is SUCCESS but the translation string is empty, all views stay
                // hidden and no success label appears.
                if (StringUtils2.isNotNull(translated)) {
                    EmojiManager textFormatter = EmojiManager.getInstance();
                    CharSequence tempContent = chatInformation
                            .formatWithTextFormatter(textFormatter, translated);
                    // Emoji conversion is added only for at-mode messages, after the emoji-manager
                    // formatting.
                    if (chatInformation.isAtMode()) {
                        tempContent = chatInformation.applyEmoji(tempContent, context);
                    }
                    if (chatInformation.isGroupOrTopicMsg()) {
                        SpannableStringBuilder content = new SpannableStringBuilder(
                                tempContent);
                        applyClickSpans(content);
                    }

                    divider.setVisibility(View.VISIBLE);
                    // Adding only when detached avoids the IllegalStateException Android throws
                    // when a view that already has a parent is added again.
                    if (divider.getParent() == null) translationContainer.addView(divider);

                    translatedText.setVisibility(View.VISIBLE);
                    translatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + getTextScale());
                    translatedText.setText(tempContent);
                    // 12 dp left and right and 10 dp top and bottom, converted to pixels.
                    translatedText.setPadding(
                            ToastUtil.dip2px(12.0F),
                            ToastUtil.dip2px(10.0F),
                            ToastUtil.dip2px(12.0F),
                            ToastUtil.dip2px(10.0F));
                    translatedText.setMovementMethod(linkMovementMethod);
                    if (translatedText.getParent() == null) translationContainer.addView(translatedText);


                    translationStatus.setVisibility(View.VISIBLE);
                    translationStatus.setText(R.string.translate_success);
                }
                break;
            case FAILURE:
                translationStatus.setVisibility(View.VISIBLE);
                translationStatus.setText(R.string.translate_failure);
                break;
            default:
                break;
        }


    }

    private void applyClickSpans(final SpannableStringBuilder content) {
        // Each non-null AtStyleSpan found in the text is given this item.
        final AtStyleSpan[] spans = content.getSpans(0, content.length(),
                AtStyleSpan.class);
        for (final AtStyleSpan span : spans) {
            if (span != null) {
                span.setChatItem(this);
            }
        }
    }

    /**
     * Same view as getSelectableText and getContentView.
     */
    public SelectableTextViewWrapper getTextView() {
        return selectableText;
    }
}
