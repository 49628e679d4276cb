/*
 * Base for chat text items that can show a translation under the message. The original text lives
 * in selectableText. bindTranslation reads the TranslateLogic state for the message key and shows
 * a progress, success or failure label. On success it also formats the translated text and
 * attaches it, with a divider, inside translationContainer. initListener adds long-click and click
 * handling to the translation views, and the shared LinkMovementMethod makes links in the
 * translation clickable.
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

public abstract class TranslatableMessageItem extends  ChatRightItemBase {

    MessageContentRenderer chatDisplayHelper;

    SelectableTextViewWrapper selectableText;
    LinearLayout translationContainer;
    View divider;
    TextView translatedText;
    TextView translationStatus;
    /**
     * Clears the item's touched flag when a press starts and removes the text selection on
     * release, so a tapped link does not stay highlighted; normal link handling then runs.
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

    TranslatableMessageItem(Context context, int layoutRes, ChatListView listView) {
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
        // Parent listeners are bound first. Then the container and the translated text get
        // long-click actions, and the translated text also gets the click binder.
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
    public View getErrorView() {
        // Unlike the content and bubble views, the error view is the parent's sendErrorView.
        return sendErrorView;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }

    void bindTranslation() {
        // All translation views are hidden first so that a reused item never shows a previous
        // message's translation; every early return leaves them hidden.
        divider.setVisibility(View.GONE);
        translatedText.setVisibility(View.GONE);
        translationStatus.setVisibility(View.GONE);

        // No translation UI is shown when the original text is empty or when TranslateLogic has no
        // state for this message key.
        if (StringUtils2.isNull(selectableText.getText().toString())) {
            return;
        }


        final TranslateLogic.State state = TranslateLogic.getInstance().getState(
                chatInformation.getMsgKey());
        if (state == null) {
            return;
        }
        // The label size follows the text scale: 12 dip plus the scale, for example 14 dip at a
        // scale of 2. The translation itself uses 16 plus the scale.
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
                // A SUCCESS state with an empty translation leaves everything hidden, including
                // the success label.
                if (StringUtils2.isNotNull(translated)) {
                    EmojiManager textFormatter = EmojiManager.getInstance();
                    CharSequence tempContent = chatInformation
                            .formatWithTextFormatter(textFormatter, translated);
                    if (chatInformation.isAtMode()) {
                        // Emoji are applied on top of the formatted text only for at-mode
                        // messages.
                        tempContent = chatInformation.applyEmoji(tempContent, context);
                    }
                    if (chatInformation.isGroupOrTopicMsg()) {
                        SpannableStringBuilder content = new SpannableStringBuilder(
                                tempContent);
                        applyClickSpans(content);
                    }

                    divider.setVisibility(View.VISIBLE);
                    // Views are added only while detached, because adding a view that already has
                    // a parent throws IllegalStateException; later binds only toggle visibility.
                    if (divider.getParent() == null) {
                        translationContainer.addView(divider);
                    }

                    translatedText.setVisibility(View.VISIBLE);
                    translatedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + getTextScale());
                    translatedText.setText(tempContent);
                    translatedText.setMovementMethod(linkMovementMethod);
                    // 12 dp horizontal and 10 dp vertical padding, converted to pixels.
                    translatedText.setPadding(
                            ToastUtil.dip2px(12.0F),
                            ToastUtil.dip2px(10.0F),
                            ToastUtil.dip2px(12.0F),
                            ToastUtil.dip2px(10.0F));
                    if (translatedText.getParent() == null) {
                        translationContainer.addView(translatedText);
                    }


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
        // Points every non-null AtStyleSpan in the whole range at this item.
        final AtStyleSpan[] spans = content.getSpans(0, content.length(),
                AtStyleSpan.class);
        for (final AtStyleSpan span : spans) {
            if (span != null) {
                span.setChatItem(this);
            }
        }
    }

    /**
     * Returns the same view as getSelectableText.
     */
    public SelectableTextViewWrapper getTextView() {
        return selectableText;
    }
}
