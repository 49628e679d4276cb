/*
 * Keeps chat input drafts in a memory cache keyed by conversation id and chat type, fills it from
 * the conversation store on a worker thread, shows entries in the view and writes every entry back
 * in one pass. A restore asked for before its key is loaded is remembered and replayed on the UI
 * thread once loading finishes. For chat types 2 and 6 it watches typed @ signs, opens the contact
 * picker, and splices the picked mentions and the receipt prefix into the cached draft text in
 * place. One cursorPosition field is shared by all of these steps.
 */
package com.baidu.hi.common.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ContactsSelectGroupAt;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.receipt.ReceiptLog;
import com.baidu.hi.utils.AtTextUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageTextUtils;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 草稿箱Presenter
 * 
 */

public class DraftPresenter {

    private final DraftView view;
    /**
     * Keys come from buildKey, as in "123@2". Entries hold the live Editable, so edits made
     * through restoreDraftFromIntent change the cached draft directly.
     */
    private final ConcurrentHashMap<String, DraftEntry> draftCache;
    // 保存了是否被设置草稿
    private boolean settingDraft;
    // 输入框显示草稿,光标的位置，默认为0
    private int cursorPosition;
    // 是否从小喇叭输入的@
    private boolean fromReceipt;
    /**
     * Only stored and returned through its getter and setter; nothing in this class reads it.
     */
    private long lastId;
    /**
     * Set when restoreDraftFromCache finds no entry yet; initCacheFromDB clears it and replays the
     * restore if the key it just loaded matches pendingRestoreKey.
     */
    private volatile boolean pendingRestore;
    private volatile String pendingRestoreKey;
    /**
     * False while a found draft is being shown and true once restoreDraftFromCache returns,
     * whether or not an entry was found.
     */
    private volatile boolean restored;
    /**
     * While true, onGroupAtTextChanged ignores typing, so text set by a restore or a picked
     * mention does not reopen the picker.
     */
    private volatile boolean inputLocked;
    /**
     * Set by restoreDraftFromIntent so the next restore places the cursor at cursorPosition
     * instead of the end of the text; that restore clears it.
     */
    private boolean intentPending;

    public DraftPresenter(final DraftView view) {
        this.view = view;
        draftCache = new ConcurrentHashMap<>();
    }

    public void clearCache() {
        draftCache.clear();
    }

    /**
     * Loads the draft in the background only when nothing is cached for this key; initCacheFromDB
     * checks again because an entry can appear before the task runs.
     */
    public void scheduleCacheInit(final long id, final int type) {
        if (draftCache.get(buildKey(id, type)) == null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    initCacheFromDB(id, type);
                }
            });
        }
    }

    /**
     * Must run off the UI thread because it reads the conversation store. A conversation with no
     * draft still gets an entry, holding empty text.
     */
    @WorkerThread
    void initCacheFromDB(final long imId, final int chatType) {
        LogUtil.d("DraftPresenter", "initCacheFromDB start: " + imId);
        if (draftCache.get(buildKey(imId, chatType)) == null) {
            final Conversation conversation = ConversationManager.getInstance().findConversation(imId, chatType);
            if (conversation != null) {
                SpannableStringBuilder draft = new SpannableStringBuilder();
                // The stored draft has its emoji codes parsed and its @ markers turned into
                // mention text before caching.
                if (conversation.getDraft() != null){
                    draft = (SpannableStringBuilder) (EmojiManager.getInstance().parseEmoji(conversation.getDraft()));
                    //生成@文本
                    draft = AtTextUtils.buildAtText(HiApplication.context, draft, chatType, imId);
                }
                // updatePrefix also moves cursorPosition: to the prefix length if the draft is
                // empty, otherwise forward by that length.
                if (conversation.isDraftReceipt()) {
                    updatePrefix(true, draft);
                }
                // A freshly loaded entry starts clean, so storeDraftToCache ignores it until
                // markDirty is called. An entry stored while the draft was read (the input's text
                // at a pause, an @ pick) is kept.
                draftCache.putIfAbsent(buildKey(imId, chatType),
                        new DraftEntry(draft, conversation.getDraftTime(), false));
                // The restore is posted to the UI thread because restoreDraftFromCache updates the
                // view.
                if (pendingRestore && buildKey(imId, chatType).equals(pendingRestoreKey)) {
                    pendingRestore = false;
                    HiApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restoreDraftFromCache(imId, chatType);
                        }
                    });
                }
            }
        }
    }

    /**
     * If nothing is cached yet the key is recorded as pending, and initCacheFromDB calls this
     * again after loading. Any call, found or not, ends by setting inputLocked from the chat type
     * and marking restored.
     */
    @MainThread
    public void restoreDraftFromCache(final long imId, final int chatType) {
        LogUtil.d("DraftPresenter", "restoreDraftFromCache start: " + imId);
        final DraftEntry draftEntry = draftCache.get(buildKey(imId, chatType));
        if ((draftEntry != null) && (view != null)) {
            pendingRestore = false;
            restored = false;
            inputLocked = true;
            final SpannableStringBuilder text = (SpannableStringBuilder) draftEntry.getText();
            // Empty drafts are not pushed to the view unless the horn-icon @ flow is active, where
            // even an empty input must be shown.
            if (!TextUtils.isEmpty(text) || fromReceipt) {
                draftEntry.setText(text);
                // Clamps a stale cursor: with cursorPosition 12 and a 5-character draft the cursor
                // becomes 5; a negative value also becomes 5.
                if (cursorPosition < 0 || cursorPosition > text.length()) {
                    cursorPosition = text.length();
                }
                settingDraft = false;
                // settingDraft reads false during this call and true after it, so callers of
                // isSettingDraft can tell the moment the presenter is writing the input.
                view.setDraftContent(text, intentPending ? cursorPosition : text.length());
                intentPending = false;
                settingDraft = true;
                if (!view.inputViaAudio()) {
                    view.toggleSoftKeyboard();
                }
            }
        } else {
            // Only the latest missing key is remembered; a second miss for another conversation
            // replaces it.
            pendingRestoreKey = buildKey(imId, chatType);
            pendingRestore = true;
        }
        inputLocked = (chatType != 2) && (chatType != 6); // 群组和多人会话默认打开监听器
        restored = true;
    }

    /**
     * 保存草稿到cache
     */
    public void storeDraftToCache(final long imId, final int chatType, final Editable s) {
        LogUtil.d("DraftPresenter", "storeDraftToCache " + imId);
        final String key = buildKey(imId, chatType);
        // A missing entry is created from the given text; an existing one is overwritten only when
        // marked dirty, then marked clean again. Entries loaded from the store start clean, so
        // input typed before markDirty is ignored. Times are milliseconds shifted left 20 bits,
        // that is multiplied by 1,048,576.
        DraftEntry entry = draftCache.get(key);
        if (entry == null) {
            entry = new DraftEntry(s, System.currentTimeMillis() << 20, false);
            draftCache.put(key, entry);
        } else{
        	if( entry.isDirty()){
        		entry.setText(s);
        		entry.setTime(System.currentTimeMillis() << 20);
        		entry.setDirty(false);
        	}
        }
    }

    /**
     * 保存所有草稿到 DB
     */
    public void storeAllDraftsToDB() {
        LogUtil.d("DraftPresenter", "store all drafts to DB.");
        // Each key is split back into id and type, so "123@2" yields id 123 and chat type 2. An
        // empty draft is saved with time 0; otherwise the entry's shifted time is saved.
        for (Map.Entry<String, DraftEntry> entry : draftCache.entrySet()) {
            String text = AtTextUtils.toRawText(entry.getValue().getText());
            boolean isReceipt = MessageTextUtils.isReceiptText(entry.getValue().getText());
            String[] keyInfo = entry.getKey().split("@");
            ConversationSyncLogic.getInstance().updateConversation(Long.parseLong(keyInfo[0]),
                    Integer.parseInt(keyInfo[1]), text, isReceipt, TextUtils.isEmpty(text) ? 0 : entry.getValue().getTime(), false);
        }
    }

    public void clearDraft(final long imId, final int chatType) {
        // Does nothing when the conversation has no cached entry. The entry is marked dirty first
        // so storeDraftToCache really replaces its text with the empty string, and the store is
        // cleared in the background.
        if (draftCache.get(buildKey(imId, chatType)) != null) {
            markDirty(imId, chatType, true);
            storeDraftToCache(imId, chatType, new SpannableStringBuilder(""));
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    ConversationManager.getInstance().updateDraft(imId, chatType, "",
                            false, 0L);
                }
            });
        }
    }

    /**
     * 根据选人页面的返回结果恢复草稿中的@内容
     */
    public void restoreDraftFromIntent(final long id, final int chatType, final Intent data) {
        // Reads the picker result and edits the cached draft in place at cursorPosition, which the
        // typed-@ path leaves on the @ character. A null result only moves the cursor one past
        // that @ and ends the horn-icon mode. The next restoreDraftFromCache shows the text at the
        // final cursor.
        intentPending = true;
        // 异常情况
        if (data == null) {
            if (!fromReceipt)
                cursorPosition += 1;
            fromReceipt = false;
        } else {
            final Bundle bundle = data.getExtras();
            final DraftEntry draftEntry = draftCache.get(buildKey(id, chatType));
            if (draftEntry != null) {
                final SpannableStringBuilder text = (SpannableStringBuilder) draftEntry.getText();
                if (bundle != null) {
                    final boolean isReceipt = bundle.getBoolean("isReceipt");
                    // 标示当前回执输入是从小喇叭过去,目的不去掉"@"
                    fromReceipt = bundle.getBoolean("isFromIcon");
                    final boolean isReceiptCanceled = bundle.getBoolean("isReceiptCanceled");
                    final boolean isAtAll = bundle.getBoolean("isAtAll");
                    final long atAllId = bundle.getLong("selectedAtAllId", 0L);
                    long[] ids = bundle.getLongArray("selectedIds");
                    if (ids == null || ids.length <= 0) {
                        ids = new long[0];
                    }
                    // 根据回执状态添加或去掉前缀
                    updatePrefix(isReceipt && !isReceiptCanceled, draftEntry.getText());

                    int atAllLen = HiApplication.context.getString(R.string.receipt_msg_in_edittext)
                            .length();

                    // A receipt edit with the cursor at 0 moves it past the receipt text, whose
                    // length comes from a string resource.
                    if (isReceipt && cursorPosition == 0) {
                        cursorPosition = atAllLen;
                    }
                    // atAll的插入
                    if (isAtAll && text.length() >= cursorPosition) {
                        ReceiptLog.I("DraftPresenter",
                                "RECEIPT::restoreDraftFromCache:: setp 1");
                        CharSequence atAllSpauString = AtTextUtils.buildAtText(
                                HiApplication.context, "@["
                                                + atAllId + "] ", chatType,
                                        id);
                        if (fromReceipt) {
                            text.insert(cursorPosition, atAllSpauString);
                        } else {
                            // 光标在最后时，需移到@之前再替换
                            if (cursorPosition == text.length()) {
                                cursorPosition--;
                            }
                            text.replace(cursorPosition, cursorPosition + 1, atAllSpauString);
                        }
                        // 光标移到插入内容之后
                        cursorPosition += atAllSpauString.length();
                    }
                    // With no ids picked the cursor still moves one past the typed @.
                    if (ids.length == 0) {
                        cursorPosition++;
                    }
                    // 通讯录选择多个@被选择人
                    for (int i = 0; i < ids.length; i++) {
                        ReceiptLog.I("DraftPresenter",
                                "RECEIPT::restoreDraftFromCache:: setp 2");
                        // 如果是0开始处@,并且未@all则插入@,否则替换@
                        if (i != 0 || isAtAll || fromReceipt) {
                            text.insert(cursorPosition, "@");
                        }
                        final String paramStr = "@[" + ids[i] + "] ";
                        if (text.length() >= cursorPosition + 1) {
                            CharSequence spanStringBuilder = AtTextUtils.buildAtText(
                                    HiApplication.context, paramStr, chatType, id);
                            text.replace(cursorPosition, cursorPosition + 1, spanStringBuilder);
                            cursorPosition += spanStringBuilder.length();
                        }
                    }

                    if(!fromReceipt){
                        view.toggleSoftKeyboard();
                    }
                }
            }
        }
    }

    public void onEditableChanged(Editable s) {
        // Leaving receipt mode by removing the prefix also ends the horn-icon @ flow.
        if (!MessageTextUtils.isReceiptText(s)) {
            clearFromIcon();
        }
    }

    /**
     * 监听群输入@，打开多选页面
     */
    public void onGroupAtTextChanged(final long imId, final int chatType, CharSequence s,
            final int start, final int before, final int count, final int lastGroupAtPosition) {
        ReceiptLog.I("DraftPresenter", "RECEIPT::watchGroupAtOnTextChanged s->"
                + s);
        ReceiptLog.I("DraftPresenter", "RECEIPT::watchGroupAtOnTextChanged start->"
                + start);
        ReceiptLog.I("DraftPresenter", "RECEIPT::watchGroupAtOnTextChanged before->"
                + before);
        ReceiptLog.I("DraftPresenter", "RECEIPT::watchGroupAtOnTextChanged count->"
                + count);
        ReceiptLog.I("DraftPresenter", "RECEIPT::watchGroupAtOnTextChanged WatchLock->"
                + inputLocked);
        // 输入键盘@或@全角打开通讯录
        if (before == 0 && (chatType == 2 || chatType == 6) && !inputLocked && count > 0) {
            // Index of the last inserted character: typing one character at 4 gives 4.
            final int characterPosition = start + count - 1;
            cursorPosition = characterPosition;
            ReceiptLog.I("DraftPresenter",
                    "RECEIPT::watchGroupAtOnTextChanged lastGroupAtPosition->"
                            + cursorPosition);
            // Both the ASCII @ and the full-width ＠ trigger the picker.
            if (s != null && (s.charAt(cursorPosition) == '@'
                    || s.charAt(cursorPosition) == '＠')) {
                if (cursorPosition - 1 >= 0) {
                    final char c = s.charAt(cursorPosition - 1);
                    ReceiptLog.I("DraftPresenter",
                            "RECEIPT::watchGroupAtOnTextChanged c->" + c);
                    // 前一个字符为字母、数字或下划线时不处理
                    final boolean condition3 = (c <= 'z' && c >= 'a')
                            || (c <= 'Z' && c >= 'A');
                    // An @ right after an ASCII letter, any digit or an underscore, as in "name@",
                    // is treated as ordinary text.
                    if (Character.isDigit(c) || condition3 || '_' == c) {
                        return;
                    }
                }
                final List<Long> strings = AtTextUtils.getAtUids(s);
                // More than 50 existing mentions only shows a toast. Otherwise the view is cast to
                // Activity, so the view must be one.
                if (strings.size() > 50) {
                    ReceiptLog.I("DraftPresenter",
                            "RECEIPT::watchGroupAtOnTextChanged size->"
                                    + strings.size());
                    ToastUtil.showToast(R.string.group_at_input_over_limit);
                } else {
                    inputLocked = true;
                    gotoContactSelecter((Activity)view, imId, chatType, false, MessageTextUtils.isReceiptText(s),
                            strings, lastGroupAtPosition);
                }
            }
        }
    }

    /**
     * 监听小喇叭按钮键入@
     */
    public void onInputAt(final long id, final int chatType, final CharSequence input, final int EBMustAt) {
        // Marks the horn-icon flow, which makes restoreDraftFromIntent insert mentions rather than
        // replace a typed @.
        fromReceipt = true;
        switch (chatType) {
        case 2:
        case 6:
            // Cursor on the last character, or 0 for empty input; gotoContactSelecter then
            // replaces it with the position passed in as EBMustAt.
            cursorPosition = input.length() != 0 ? input.length() - 1 : 0;

            final List<Long> strings = AtTextUtils.getAtUids(input);
            if (strings.size() > 50) {
                ToastUtil.showToast(R.string.group_at_input_over_limit);
            } else {
                inputLocked = true;
                // The view must be a Chat activity for this cast.
                gotoContactSelecter((Chat)view, id, chatType, true, MessageTextUtils.isReceiptText(input), strings, EBMustAt);
            }
            break;
        default:
            // Other chat types open no picker: input already marked as a receipt only toggles the
            // keyboard; otherwise the receipt prefix is added and the text is shown with the
            // cursor at its end.
            if (MessageTextUtils.isReceiptText(input)) {
                view.toggleSoftKeyboardWithKpsConflict();
            } else {
                final CharSequence content = EmojiManager.getInstance().parseEmoji(input);
                // updatePrefix casts its input, so parseEmoji must return a SpannableStringBuilder
                // here.
                updatePrefix(true, content);
                final int pos = content.length();

                settingDraft = false;
                view.setDraftContent(content, pos);
                settingDraft = true;
            }
        }
    }

    /**
     * @param append
     *            true 加前缀, false减前缀
     */
    private void updatePrefix(boolean append, final CharSequence input) {
        // Edits the text in place and keeps cursorPosition on the same character: adding a
        // 5-character prefix moves cursor 3 to 8, and an empty text puts the cursor at 5. Adding
        // to text that already has the prefix, or removing it from text without one, changes
        // nothing.
        final CharSequence prefixCharSequence = MessageTextUtils.getReceiptPrefix(HiApplication.context);
        if (append) {
            if (!MessageTextUtils.isReceiptText(input)) {
                if (TextUtils.isEmpty(input)) {
                    cursorPosition = prefixCharSequence.length();
                } else {
                    cursorPosition += prefixCharSequence.length();
                }
                ((SpannableStringBuilder) input).insert(0, prefixCharSequence);
            }
        } else {
            if (MessageTextUtils.isReceiptText(input)) {
                cursorPosition -= prefixCharSequence.length();
                ((SpannableStringBuilder) input).delete(0, prefixCharSequence.length());
            }
        }
    }

    public void clearFromIcon() {
        fromReceipt = false;
    }

    public void resetCursor() {
        cursorPosition = 0;
    }

    /**
     * @param isFromIcon
     *            表示是否是小喇叭@ 目的是指示mselector自己选择@光标位置
     */
    private void gotoContactSelecter(Activity activity, long id, int chatType,
            boolean isFromIcon, boolean isReceipt, List<Long> selectedIds, final int EBMustAt) {
        // The request code is 10; the extras use the same keys restoreDraftFromIntent later reads
        // from the result.
        final Intent intent = new Intent(activity, ContactsSelectGroupAt.class);
        // Existing mentions are passed as preselected only when there are any.
        if (selectedIds.size() > 0) {
            long[] defaultSelected = new long[selectedIds.size()];
            for (int i = 0; i < selectedIds.size(); i++) {
                defaultSelected[i] = selectedIds.get(i);
            }
            intent.putExtra("key_default_select_friends",
                    defaultSelected);
        }
        // In the horn-icon flow the caller's position becomes the insertion point for the
        // mentions.
        if (isFromIcon) {
            cursorPosition = EBMustAt;
            LogUtil.i("DraftPresenter", "RECEIPT::gotoContactSelecter:: the position of cursor->"
                    + cursorPosition);
        }
        intent.putExtra("key_imid", id);
        intent.putExtra("isReceipt", isReceipt);
        intent.putExtra("key_chat_type", chatType);
        intent.putExtra("isFromIcon", isFromIcon);
        activity.startActivityForResult(intent, 10);
    }

    /**
     * Id and type joined by "@", so 123 and 2 give "123@2"; storeAllDraftsToDB splits on that sign
     * to get them back.
     */
    private String buildKey(final long id, final int type) {
        return id + "@" + type;
    }

    /**
     * One cached draft: its text, its shifted save time, and whether the next storeDraftToCache
     * may overwrite it.
     */
    static class DraftEntry {
        private Editable mText;
        private long mTime;
        private boolean dirty;

        DraftEntry(final Editable mText, final long mTime ,final boolean dirty) {
            this.mText = mText;
            this.mTime = mTime;
            this.dirty = dirty;
        }

        Editable getText() {
            return mText;
        }

        void setText(final Editable mText) {
            this.mText = mText;
        }

        long getTime() {
            return mTime;
        }

        void setTime(final long mTime) {
            this.mTime = mTime;
        }

        boolean isDirty() {
            return dirty;
        }

        void setDirty(final boolean dirty) {
            this.dirty = dirty;
        }
    }

    /**
     * Implemented by the chat screen; the cursor position passed to setDraftContent is already
     * clamped to the content length.
     */
    public interface DraftView {
        void setDraftContent(CharSequence content, int cursorPos);

        boolean inputViaAudio();

        void toggleSoftKeyboard();

        void toggleSoftKeyboardWithKpsConflict();
    }

    public boolean isSettingDraft() {
        return settingDraft;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(final long lastId) {
        this.lastId = lastId;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(final int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public boolean isRestored() {
        return restored;
    }
    
    /**
     * Does nothing when the conversation has no cached entry.
     */
    public void markDirty( final long imId, final int chatType , final boolean dirty ){
    	DraftEntry entry = draftCache.get(buildKey(imId, chatType));
    	if( entry != null ) entry.setDirty(dirty);
    }
}
