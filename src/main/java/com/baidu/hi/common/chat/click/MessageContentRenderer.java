/*
 * Rebuilds a text message bubble. It resolves the text to show, picks the container and main text
 * view from one of four item types, clears the container, appends quote and reply blocks in the
 * order their markers appear, and adds the main text last. Each block is a content text view
 * followed by a card with a header and a body. Every text view takes its spannable from
 * chatInformation.nextSpannable(), so the call order decides where each result lands: blocks in
 * rendering order, main text last. Link and @ spans are rebound to this renderer's context and
 * item so their clicks reach the right row.
 */
package com.baidu.hi.common.chat.click;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.longclick.ChatItemActions;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.ChatLeftReceiptItem;
import com.baidu.hi.common.chat.listitem.ChatLeftTextItem;
import com.baidu.hi.common.chat.listitem.RightTextListItem;
import com.baidu.hi.common.chat.listitem.RightTextReceiptListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.AtStyleSpan;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageParser;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.SelectableTextViewWrapper;

import java.util.regex.Matcher;

/**
 * 消息内容渲染器
 * 负责处理消息中的引用、回复和文本内容的渲染
 */
public class MessageContentRenderer {

    /**
     * Dip sizes for the card header and body. The item's text scale is added to each, so a scale
     * of 2 gives 17dip cards against 18dip for the main text.
     */
    private static final float[] REPLY_TEXT_SIZES = new float[]{15, 15};

    private final Context context;
    /**
     * The item given at construction. Text scale and span binding use this field, while
     * renderMessage's own chatItem parameter decides the layout, the click targets and the card
     * long-click actions.
     */
    final BaseChatListItem chatItem;
    /**
     * The bubble drawables are loaded lazily, once per renderer, and then reused. Reply
     * backgrounds are not cached.
     */
    private Drawable leftBubbleDrawable;
    private Drawable rightBubbleDrawable;

    public MessageContentRenderer(Context context, BaseChatListItem chatItem) {
        this.context = context;
        this.chatItem = chatItem;
    }

    /**
     * 渲染消息内容
     * @param currentMessage 消息
     * @param chatItem 聊天项
     */
    @SuppressLint("InflateParams")
    public void renderMessage(ChatInformation currentMessage, BaseChatListItem chatItem) {
        // 1. 提取@内容并获取显示消息
        String displayMsg = getDisplayMessage(currentMessage);
        
        // 2. 根据Item类型获取布局容器和文本View
        LinearLayout messageLayout = null;
        SelectableTextViewWrapper textView = null;
        boolean isLeft = false;
        
        // Only these four item types are rendered. Any other item returns before the container is
        // touched.
        if (chatItem instanceof ChatLeftTextItem) {
            messageLayout = ((ChatLeftTextItem) chatItem).getTranslationContainer();
            textView = ((ChatLeftTextItem) chatItem).getTextView();
            isLeft = true;
        } else if (chatItem instanceof RightTextListItem) {
            messageLayout = ((RightTextListItem) chatItem).getTranslationContainer();
            textView = ((RightTextListItem) chatItem).getTextView();
            isLeft = false;
        } else if (chatItem instanceof RightTextReceiptListItem) {
            messageLayout = ((RightTextReceiptListItem) chatItem).getTranslationContainer();
            textView = ((RightTextReceiptListItem) chatItem).getTextView();
            isLeft = false;
        } else if (chatItem instanceof ChatLeftReceiptItem) {
            messageLayout = ((ChatLeftReceiptItem) chatItem).getTranslationContainer();
            textView = ((ChatLeftReceiptItem) chatItem).getTextView();
            isLeft = true;
        } else {
            return;
        }

        // 3. 清空布局
        messageLayout.removeAllViews();
        
        // 4. 按出现先后渲染引用和回复内容
        int replyIndex = displayMsg.indexOf("回复");
        int quoteIndex = displayMsg.indexOf("引用");
        // indexOf gives -1 for an absent marker, so an absent marker never takes the lead. With
        // the reply marker at 0 and the quote marker at 5, replies go first. With only the quote
        // marker at 5, replyIndex is -1, isQuoteFirst is false, the reply pass finds nothing, and
        // the quotes follow. With neither marker, both passes find nothing.
        boolean isQuoteFirst = quoteIndex < replyIndex;
        
        if (isQuoteFirst) {
            renderQuoteBlocks(displayMsg, currentMessage, chatItem, isLeft, messageLayout, textView);
        }
        renderReplyBlocks(displayMsg, currentMessage, chatItem, isLeft, messageLayout, textView);
        if (!isQuoteFirst) {
            renderQuoteBlocks(displayMsg, currentMessage, chatItem, isLeft, messageLayout, textView);
        }
        
        // 5. 渲染文本内容
        renderTextContent(textView, currentMessage, isLeft, messageLayout);
    }

    /**
     * 获取显示消息（处理@内容）
     */
    private String getDisplayMessage(ChatInformation chatInformation) {
        // Prefers the @-expanded text and falls back to the display text. It ends with "" so
        // callers never get null.
        String displayMsg = chatInformation.getAtContents();
        if (displayMsg == null) {
            displayMsg = chatInformation.getDisplayMsg();
        }
        if (displayMsg == null) {
            displayMsg = "";
        }
        return displayMsg;
    }

    /**
     * 设置回复消息的边距
     */
    private void setReplyMargins(LinearLayout.LayoutParams params, boolean isFirst) {
        // Sets 10dp on both sides, and the 8dp top gap only for the first block. Both callers
        // overwrite bottomMargin afterwards.
        params.leftMargin = ToastUtil.dip2px(10);
        params.rightMargin = ToastUtil.dip2px(10);
        params.topMargin = ToastUtil.dip2px(isFirst ? 8 : 0);
        params.bottomMargin = ToastUtil.dip2px(0);
    }

    /**
     * 渲染回复块
     */
    private void renderReplyBlocks(String displayMsg, ChatInformation chatInformation, 
            BaseChatListItem chatItem, boolean isLeft, LinearLayout messageLayout, SelectableTextViewWrapper textView) {
        // isFirstView is local, so each of the two renderers starts with its first card marked as
        // first.
        Matcher replyMatcher = MessageParser.REPLY_PATTERN.matcher(displayMsg);
        boolean isFirstView = true;
        
        // Each match yields a content view holding the next spannable, then a card. The next pass
        // works on the text after the match.
        while (replyMatcher.find()) {
            // 添加回复内容文本
            SelectableTextViewWrapper contentView = (SelectableTextViewWrapper) LayoutInflater.from(context)
                    .inflate(R.layout.chat_item_text_content, null);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + this.chatItem.getTextScale());
            applyTextSpans(contentView, chatInformation);
            contentView.setBackgroundResource(0);
            // An empty content view is hidden and never added, and isFirstView stays true, so the
            // following card keeps the 8dp top gap.
            if (contentView.getText() == null || contentView.getText().length() == 0) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                messageLayout.addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                isFirstView = false;
                // Long-click actions and click binding are attached only to content views that
                // were actually added.
                new ChatItemActions(context, this.chatItem, contentView).bindLongClickListener();
                new ChatItemBinder(context, this.chatItem).bind(contentView);
            }
            
            // group(1) holds the name and the content. group(3), when present, holds two ids
            // joined by ':'.
            String replyContents = replyMatcher.group(1);
            long oriMsgId = 0L;
            long oriMsgRId = 0L;
            if (replyMatcher.group(3) != null) {
                String ids = replyMatcher.group(3);
                // For example, "123:456" gives oriMsgId 123 and oriMsgRId 456. "x:456" leaves
                // oriMsgId at 0, and "123" or "1:2:3" leave both ids at 0; any of these disables
                // the card below.
                String[] replyIds = ids.split(":");
                LogUtil.d("MessageUtil", "回复ids:" + ids);
                if (replyIds.length == 2) {
                    oriMsgId = StringUtils2.isNumeric(replyIds[0]) ? Long.parseLong(replyIds[0]) : 0;
                    oriMsgRId = StringUtils2.isNumeric(replyIds[1]) ? Long.parseLong(replyIds[1]) : 0;
                }
            }
            
            final String nameSplit = ";";
            String replyContent = ClipboardUtil.formatText(replyContents);
            // Text before the first ';' is the sender name and the rest is the body, so
            // "name;hi;there" gives the name "name" and the body "hi;there". With no ';', the
            // whole text stays the body and the name shows "--".
            int splitPos = replyContent.indexOf(nameSplit);
            String replyName = "--";
            if (splitPos != -1) {
                replyName = replyContent.substring(0, splitPos);
                replyContent = replyContent.substring(splitPos + 1);
            }
            
            // Type-36 messages get an extra reply-formatting pass, but only when the body is
            // non-empty.
            if (!TextUtils.isEmpty(replyContent) && chatInformation.isType36()) {
                replyContent = ClipboardUtil.formatReplyText(replyContent);
            }
            
            // 创建回复项视图
            LinearLayout replyItem = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.chat_reply_item, null);
            LinearLayout replyLayout = (LinearLayout) replyItem.findViewById(R.id.reply_layout);
            replyLayout.setBackgroundDrawable(isLeft ? getLeftReplyBackground() : getRightReplyBackground());
            
            LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setReplyMargins(replyParams, isFirstView);
            // Replaces the zero bottom margin from setReplyMargins with the px_7 dimension.
            replyParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.px_7);
            
            TextView replyNameView = (TextView) replyItem.findViewById(R.id.reply_name);
            replyNameView.setText(context.getResources().getString(R.string.msg_reply_name, replyName));
            replyNameView.setVisibility(View.VISIBLE);
            
            TextView replyContentView = (TextView) replyItem.findViewById(R.id.reply_content);
            replyContentView.setText(replyContent);
            
            replyNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, REPLY_TEXT_SIZES[0] + this.chatItem.getTextScale());
            replyContentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, REPLY_TEXT_SIZES[1] + this.chatItem.getTextScale());
            
            // 设置点击事件
            if (oriMsgId > 0 && oriMsgRId > 0) {
                replyItem.setEnabled(true);
                replyItem.setOnClickListener(new ReplyClickListener(context, chatItem, oriMsgId, oriMsgRId));
                new ChatItemActions(context, chatItem, replyItem).bindLongClickListener();
            } else {
                replyItem.setEnabled(false);
            }
            messageLayout.addView(replyItem, replyParams);
            // Left-side items drop the padding on this content view, even when it was not added,
            // and on the main text view.
            if (isLeft) {
                contentView.setPadding(0, 0, 0, 0);
                textView.setPadding(0, 0, 0, 0);
            }
            // Cuts off the consumed prefix and restarts the matcher on the rest. Only this local
            // copy shrinks, so the quote pass still scans the whole message.
            displayMsg = displayMsg.substring(replyMatcher.end());
            replyMatcher.reset(displayMsg);
        }
    }

    /**
     * 渲染引用块
     */
    private void renderQuoteBlocks(String displayMsg, ChatInformation chatInformation, 
            BaseChatListItem chatItem, boolean isLeft, LinearLayout messageLayout, SelectableTextViewWrapper textView) {
        // Follows the same steps as renderReplyBlocks, including the id parsing, the margins and
        // the click rules. The only difference is that the card header shows the fixed quote
        // label.
        Matcher quoteMatcher = MessageParser.QUOTE_PATTERN.matcher(displayMsg);
        boolean isFirstView = true;
        
        while (quoteMatcher.find()) {
            // 添加引用内容文本
            SelectableTextViewWrapper quoteContentView = (SelectableTextViewWrapper) LayoutInflater.from(context)
                    .inflate(R.layout.chat_item_text_content, null);
            quoteContentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + this.chatItem.getTextScale());
            applyTextSpans(quoteContentView, chatInformation);
            quoteContentView.setBackgroundResource(0);
            if (quoteContentView.getText() == null || quoteContentView.getText().length() == 0) {
                quoteContentView.setVisibility(View.GONE);
            } else {
                quoteContentView.setVisibility(View.VISIBLE);
                messageLayout.addView(quoteContentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                isFirstView = false;
                new ChatItemActions(context, this.chatItem, quoteContentView).bindLongClickListener();
                new ChatItemBinder(context, this.chatItem).bind(quoteContentView);
            }
            
            String quoteContents = quoteMatcher.group(1);
            long oriMsgId = 0L;
            long oriMsgRId = 0L;
            if (quoteMatcher.group(3) != null) {
                String ids = quoteMatcher.group(3);
                String[] quoteIds = ids.split(":");
                LogUtil.d("MessageUtil", "引用ids:" + ids);
                if (quoteIds.length == 2) {
                    oriMsgId = StringUtils2.isNumeric(quoteIds[0]) ? Long.parseLong(quoteIds[0]) : 0;
                    oriMsgRId = StringUtils2.isNumeric(quoteIds[1]) ? Long.parseLong(quoteIds[1]) : 0;
                }
            }
            
            // 创建引用项视图
            LinearLayout quoteItem = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.chat_reply_item, null);
            LinearLayout quoteLayout = (LinearLayout) quoteItem.findViewById(R.id.reply_layout);
            quoteLayout.setBackgroundDrawable(isLeft ? getLeftReplyBackground() : getRightReplyBackground());
            
            LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setReplyMargins(quoteParams, isFirstView);
            quoteParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.px_7);
            
            TextView quoteNameView = (TextView) quoteItem.findViewById(R.id.reply_name);
            quoteNameView.setText(context.getResources().getString(R.string.quote));
            quoteNameView.setVisibility(View.VISIBLE);
            
            TextView quoteContentTextView = (TextView) quoteItem.findViewById(R.id.reply_content);
            // The body is shown exactly as matched, with no ';' name split and no reply
            // formatting.
            quoteContentTextView.setText(quoteContents);
            
            quoteNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, REPLY_TEXT_SIZES[0] + this.chatItem.getTextScale());
            quoteContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, REPLY_TEXT_SIZES[1] + this.chatItem.getTextScale());
            
            // 设置点击事件
            if (oriMsgId > 0 && oriMsgRId > 0) {
                quoteItem.setEnabled(true);
                quoteItem.setOnClickListener(new ReplyClickListener(context, chatItem, oriMsgId, oriMsgRId));
                new ChatItemActions(context, chatItem, quoteItem).bindLongClickListener();
            } else {
                quoteItem.setEnabled(false);
            }
            messageLayout.addView(quoteItem, quoteParams);
            if (isLeft) {
                quoteContentView.setPadding(0, 0, 0, 0);
                textView.setPadding(0, 0, 0, 0);
            }
            displayMsg = displayMsg.substring(quoteMatcher.end());
            quoteMatcher.reset(displayMsg);
        }
    }

    /**
     * 渲染文本内容
     */
    private void renderTextContent(SelectableTextViewWrapper textView, ChatInformation chatInformation, 
            boolean isLeft, LinearLayout messageLayout) {
        // The main text uses 16dip plus the text scale, like the block content views.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + chatItem.getTextScale());
        applyTextSpans(textView, chatInformation);
        textView.setBackgroundResource(0);
        // Backgrounds on the text view and the container are cleared before the bubble drawable is
        // set. The bubble goes on the container, not on the text view.
        messageLayout.setBackgroundResource(0);
        
        messageLayout.setPadding(0, 0, 0, 0);
        
        // 设置背景
        messageLayout.setBackgroundDrawable(isLeft ? getLeftBubbleBackground() : getRightBubbleBackground());
        
        // The main text view is added last, after all blocks, and only when it is non-empty; an
        // empty one is hidden.
        if (textView.getText() == null || textView.getText().length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            messageLayout.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        
        messageLayout.setPadding(ToastUtil.dip2px(0), ToastUtil.dip2px(0), ToastUtil.dip2px(0), ToastUtil.dip2px(0));
    }

    /**
     * 应用文本样式span
     */
    private void applyTextSpans(SelectableTextViewWrapper textView, ChatInformation chatInformation) {
        // Called once per text view. A null result leaves that view's previous text in place, and
        // the emptiness checks then see that text.
        SpannableStringBuilder spannable = chatInformation.nextSpannable();
        if (spannable != null) {
            textView.setText(spannable);
            textView.setMovementMethod(SelectableTextViewWrapper.SelectableLinkMovement.getInstance());
            // Rebinding makes LinkClickableSpan.onClick use this renderer's context and
            // this.chatItem, whose isTouched flag decides whether the click runs.
            LinkClickableSpan[] spans = spannable.getSpans(0, spannable.length(), LinkClickableSpan.class);
            
            if (spans != null) {
                for (LinkClickableSpan span : spans) {
                    if (span != null) {
                        span.setContext(context);
                        span.setChatItem(chatItem);
                    }
                }
            }
            
            // @ spans are rebound only for group or topic messages.
            if (chatInformation.isGroupOrTopicMsg()) {
                AtStyleSpan[] atSpans = spannable.getSpans(0, spannable.length(), AtStyleSpan.class);
                for (AtStyleSpan atSpan : atSpans) {
                    if (atSpan != null) {
                        atSpan.setChatItem(chatItem);
                    }
                }
            }
        }
    }

    /**
     * 获取左侧气泡背景
     */
    private Drawable getLeftBubbleBackground() {
        if (leftBubbleDrawable == null) {
            leftBubbleDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chat_item_left_selector);
        }
        return leftBubbleDrawable;
    }

    /**
     * 获取右侧气泡背景
     */
    private Drawable getRightBubbleBackground() {
        if (rightBubbleDrawable == null) {
            rightBubbleDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chat_item_right_selector);
        }
        return rightBubbleDrawable;
    }

    /**
     * 获取左侧回复背景
     */
    private Drawable getLeftReplyBackground() {
        // Resources.getDrawable returns a new instance on each call, so each card gets its own
        // drawable instead of sharing one.
        return HiApplication.context.getResources().getDrawable(R.drawable.reply_left_bg);
    }

    /**
     * 获取右侧回复背景
     */
    private Drawable getRightReplyBackground() {
        return HiApplication.context.getResources().getDrawable(R.drawable.reply_right_bg);
    }

    /**
     * 按下时重置触摸状态、抬起时清除选中的LinkMovementMethod
     */
    private final LinkMovementMethod linkMovementMethod = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView tv, Spannable text, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                chatItem.setTouched(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(text);
            }
            return super.onTouchEvent(tv, text, event);
        }
    };
}
