package com.baidu.hi.logic;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.entity.CustomDialogInfo;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.listener.ChatListener;
import com.baidu.hi.logic.dialog.DialogDismissCallback;
import com.baidu.hi.widget.CustomDialog;

/**
 * Builds the app's dialogs (CustomDialog) on the given context, or on the top screen when it is
 * null. One-button dialogs use the left button. A button with no callback closes the dialog; with
 * a callback the dialog closes when the callback returns true. create* builds, show* also shows.
 */
public class DialogManager {

    /**
     * The buttons of a two-button dialog; return true to close the dialog.
     */
    public interface DialogCallback {
        boolean leftLogic();

        boolean rightLogic();
    }

    public interface DialogClickListener {
        void onClick();
    }

    /**
     * Told when the user confirms; cancelling just closes the dialog.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }

    // CustomDialog styles: title and message; titled list; list from an adapter; verify code;
    // message over a centred list; a group's avatar and name, message and centred list.
    private static final int STYLE_MESSAGE = 1;
    private static final int STYLE_LIST = 4;
    private static final int STYLE_MESSAGE_LIST = 13;
    private static final int STYLE_GROUP_LIST = 18;
    private static final int STYLE_VERIFY_CODE = 6;
    private static final int STYLE_ADAPTER_LIST = 12;
    // CustomDialog button styles: two buttons; the left one only; none, a list tap closes.
    private static final int BUTTONS_TWO = 1;
    private static final int BUTTONS_LEFT = 2;
    private static final int BUTTONS_LIST = 5;

    private static final DialogManager instance = new DialogManager();

    /**
     * The message a recall is waiting for, and the loading dialog shown meanwhile.
     */
    public long pendingMsgId;
    public Dialog pendingDialog;

    private CustomDialog current;
    private Context currentContext;
    private Context builtContext;

    public static DialogManager getInstance() {
        return instance;
    }

    private CustomDialogInfo newInfo(Context context, int style, int buttons, CharSequence title) {
        CustomDialogInfo info = new CustomDialogInfo();
        info.context = context != null ? context : BaseBridgeActivity.getTopActivity();
        info.dialogStyle = style;
        info.buttonStyle = buttons;
        info.title = text(title);
        info.isCancelable = true;
        builtContext = info.context;
        return info;
    }

    private CustomDialog build(Context context, int style, int buttons, String title, String message,
                               String leftText, String rightText, DialogCallback callback, boolean cancelable) {
        CustomDialogInfo info = newInfo(context, style, buttons, title);
        info.message = message;
        info.leftButtonText = leftText;
        info.rightButtonText = rightText;
        info.buttonListener = callback;
        info.isCancelable = cancelable;
        return new CustomDialog(info);
    }

    private CustomDialog show(CustomDialog dialog) {
        if (dialog.dialog != null) {
            dialog.dialog.show();
            current = dialog;
            currentContext = builtContext;
        }
        return dialog;
    }

    private static String text(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    private static String string(int resId) {
        return com.baidu.hi.HiApplication.context.getString(resId);
    }

    public Dialog createConfirmDialog(Context context, CharSequence title, CharSequence message, String leftText,
                                      String rightText, DialogCallback callback) {
        return build(context, STYLE_MESSAGE, BUTTONS_TWO, text(title), text(message), leftText, rightText,
                callback, true).dialog;
    }

    public Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message, String leftText,
                                    String rightText, DialogCallback callback, boolean cancelable) {
        return show(build(context, STYLE_MESSAGE, BUTTONS_TWO, text(title), text(message), leftText, rightText,
                callback, cancelable)).dialog;
    }

    public Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message, String leftText,
                                    String rightText, DialogCallback callback) {
        return showConfirmDialog(context, title, message, leftText, rightText, callback, true);
    }

    public Dialog showConfirmDialog(CharSequence title, CharSequence message, String leftText, String rightText,
                                    DialogCallback callback) {
        return showConfirmDialog(null, title, message, leftText, rightText, callback, true);
    }

    public Dialog showConfirmDialog(CharSequence title, CharSequence message, String leftText, String rightText,
                                    DialogCallback callback, boolean cancelable) {
        return showConfirmDialog(null, title, message, leftText, rightText, callback, cancelable);
    }

    public Dialog showConfirmDialog(int titleRes, int messageRes, int leftRes, int rightRes, DialogCallback callback) {
        return showConfirmDialog(null, string(titleRes), string(messageRes), string(leftRes), string(rightRes),
                callback, true);
    }

    /**
     * Cancel on the left, OK on the right.
     */
    public Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message,
                                    final ConfirmCallback callback) {
        return showConfirmDialog(context, title, message, string(R.string.cancel), string(R.string.ok),
                new DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        callback.onConfirm();
                        return true;
                    }
                }, true);
    }

    /**
     * A confirmation whose left button does what the message asks and whose right button cancels.
     */
    private Dialog showLeftConfirm(CharSequence message, DialogCallback callback) {
        return showConfirmDialog(null, null, message, string(R.string.ok), string(R.string.cancel), callback, true);
    }

    public Dialog showQuitGroupDialog(DialogCallback callback) {
        return showLeftConfirm(string(R.string.dialog_quit_group_message), callback);
    }

    public Dialog showClearCloudFileDialog(DialogCallback callback) {
        return showLeftConfirm(string(R.string.dialog_clear_cloud_files_message), callback);
    }

    /**
     * Clearing the messages of a conversation.
     */
    public Dialog showConfirm(DialogCallback callback) {
        return showLeftConfirm(string(R.string.dialog_clear_messages_message), callback);
    }

    /**
     * Unfollowing the public account named name.
     */
    public Dialog showConfirmWithTitle(DialogCallback callback, String name) {
        return showLeftConfirm(com.baidu.hi.HiApplication.context.getString(R.string.dialog_unfollow_message, name),
                callback);
    }

    public Dialog createAlertDialog(Context context, CharSequence title, CharSequence message) {
        return build(context, STYLE_MESSAGE, BUTTONS_LEFT, text(title), text(message), string(R.string.ok), null,
                null, true).dialog;
    }

    public Dialog showAlertDialog(Context context, CharSequence title, CharSequence message, String buttonText,
                                  DialogCallback callback, boolean cancelable) {
        return show(build(context, STYLE_MESSAGE, BUTTONS_LEFT, text(title), text(message), buttonText, null,
                callback, cancelable)).dialog;
    }

    public Dialog showAlertDialog(Context context, CharSequence title, CharSequence message, String buttonText,
                                  DialogCallback callback) {
        return showAlertDialog(context, title, message, buttonText, callback, true);
    }

    public Dialog showAlertDialog(CharSequence title, CharSequence message, String buttonText, DialogCallback callback) {
        return showAlertDialog(null, title, message, buttonText, callback, true);
    }

    public Dialog showAlertDialog(CharSequence title, CharSequence message, String buttonText, DialogCallback callback,
                                  boolean cancelable) {
        return showAlertDialog(null, title, message, buttonText, callback, cancelable);
    }

    public Dialog showAlertDialog(Context context, CharSequence title, CharSequence message) {
        return showAlertDialog(context, title, message, string(R.string.ok), null, true);
    }

    /**
     * Two buttons under a view of the caller's instead of a message.
     */
    public Dialog createViewDialog(Context context, CharSequence title, View contentView, String leftText,
                                   String rightText, DialogCallback callback) {
        CustomDialog dialog = build(context, STYLE_MESSAGE, BUTTONS_TWO, text(title), null, leftText, rightText,
                callback, true);
        dialog.addMiddleView(contentView);
        return dialog.dialog;
    }

    /**
     * Confirms sending a contact card to subtitle: shows the card's title and a note field (hint
     * as its hint); the note typed goes into content.note before callback.rightLogic runs.
     */
    public Dialog createVCardDialog(final DialogCallback callback, final ShareContent content, String hint,
                                    String subtitle) {
        Context context = BaseBridgeActivity.getTopActivity();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView cardTitle = new TextView(context);
        cardTitle.setText(content.getTitle());
        view.addView(cardTitle);
        final EditText note = new EditText(context);
        note.setId(R.id.sendMsg);
        note.setHint(hint);
        view.addView(note);
        return createViewDialog(context, subtitle, view, string(R.string.share_dialog_no),
                string(R.string.share_dialog_yes), new DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return callback.leftLogic();
                    }

                    @Override
                    public boolean rightLogic() {
                        content.note = note.getText().toString();
                        return callback.rightLogic();
                    }
                });
    }

    /**
     * A titled list; tapping an item calls listener and closes the dialog.
     */
    public CustomDialog showListDialog(Context context, CharSequence title, String[] items, boolean cancelable,
                                       AdapterView.OnItemClickListener listener) {
        CustomDialogInfo info = newInfo(context, STYLE_LIST, BUTTONS_LIST, title);
        info.items = items;
        info.itemClickListener = listener;
        info.isCancelable = cancelable;
        return show(new CustomDialog(info));
    }

    public Dialog showListDialog(Context context, CharSequence title, String[] items,
                                 AdapterView.OnItemClickListener listener) {
        return showListDialog(context, title, items, true, listener).dialog;
    }

    /**
     * A titled list drawn by adapter; onDismiss, when given, is told when the dialog goes away.
     */
    public Dialog showListDialog(Context context, CharSequence title, ListAdapter adapter,
                                 AdapterView.OnItemClickListener listener, final DialogDismissCallback onDismiss) {
        CustomDialogInfo info = newInfo(context, STYLE_ADAPTER_LIST, BUTTONS_LIST, title);
        info.adapter = adapter;
        info.itemClickListener = listener;
        CustomDialog dialog = show(new CustomDialog(info));
        if (dialog.dialog != null && onDismiss != null) {
            dialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    onDismiss.onDismiss();
                }
            });
        }
        return dialog.dialog;
    }

    /**
     * A message over a centred list; tapping an item calls listener and closes the dialog.
     */
    public Dialog showMessageListDialog(Context context, CharSequence message, String[] items,
                                        AdapterView.OnItemClickListener listener, boolean cancelable) {
        CustomDialogInfo info = newInfo(context, STYLE_MESSAGE_LIST, BUTTONS_LIST, null);
        info.message = text(message);
        info.items = items;
        info.itemClickListener = listener;
        info.isCancelable = cancelable;
        return show(new CustomDialog(info)).dialog;
    }

    /**
     * Like showMessageListDialog, with a group's avatar and name above the list; group is
     * "id:avatar:type" (type 2 a group, else a topic).
     */
    public Dialog showGroupListDialog(Context context, CharSequence message, String group, String groupName,
                                      String[] items, AdapterView.OnItemClickListener listener, boolean cancelable) {
        CustomDialogInfo info = newInfo(context, STYLE_GROUP_LIST, BUTTONS_LIST, null);
        info.message = text(message);
        info.middleImageInfo = group;
        info.middleText = groupName;
        info.items = items;
        info.itemClickListener = listener;
        info.isCancelable = cancelable;
        return show(new CustomDialog(info)).dialog;
    }

    /**
     * Shows text with a button that copies it to the clipboard.
     */
    public Dialog showCopyDialog(final Context context, CharSequence title, final String content) {
        return showConfirmDialog(context, title, content, string(R.string.cancel), string(R.string.long_click_items_copy),
                new DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        ClipboardManager clipboard = (ClipboardManager) com.baidu.hi.HiApplication.context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, content));
                        return true;
                    }
                }, true);
    }

    /**
     * Asks for the code shown in image; tapping the image calls onRefresh, which fetches a new one.
     */
    public CustomDialog showVerifyCodeDialog(Context context, CharSequence title, CharSequence message, String leftText,
                                             String rightText, DialogCallback callback,
                                             DialogClickListener onRefresh, Bitmap image) {
        CustomDialogInfo info = newInfo(context, STYLE_VERIFY_CODE, BUTTONS_TWO, title);
        info.message = text(message);
        info.leftButtonText = leftText;
        info.rightButtonText = rightText;
        info.buttonListener = callback;
        info.verifyCodeListener = onRefresh;
        info.bitmap = image;
        info.isCancelable = false;
        return show(new CustomDialog(info));
    }

    /**
     * Asks for the code in image before the operation of that type; a code typed goes to
     * listener.onVerification.
     */
    public CustomDialog showVerifyCodeDialog(Bitmap image, Context context, final ChatListener listener,
                                             final VerifyCodeType type) {
        final CustomDialog[] dialog = new CustomDialog[1];
        dialog[0] = showVerifyCodeDialog(context, string(R.string.dialog_verifycode_title), null, null, null,
                new DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        String code = dialog[0].verifyCodeEdit.getText().toString().trim();
                        if (code.isEmpty()) {
                            com.baidu.hi.utils.ToastUtil.showToast(R.string.verify_code_not_null);
                            return false;
                        }
                        listener.onVerification(code, type.getValue());
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                }, null, image);
        return dialog[0];
    }

    /**
     * Whether the last dialog shown is still up on context.
     */
    public boolean isDialogShowing(Context context) {
        return current != null && current.isDialogShowing() && currentContext == context;
    }
}
