/*
 * Handles taps on a linked fragment inside chat text and picks the behaviour from the span's type
 * code. Email (3) and phone (4) fragments open a list dialog whose rows copy, mail, dial, text or
 * save to contacts. Type 2 sends the fragment as a command to the conversation's other party. Any
 * other type is opened as a URL, first through app-link handling and otherwise as a web link.
 * MessageContentRenderer rebinds each span's context and chat item after setting the text, and
 * onClick needs that item to be non-null.
 */
package com.baidu.hi.common.chat.click;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.interactor.CallHandler;

/**
 * 聊天文本中的可点击片段，按类型处理链接、邮箱、电话等
 */
public class LinkClickableSpan extends ClickableSpan {
    /**
     * Replaced through setContext, so dialogs, toasts and intents use whichever context the span
     * was last bound to.
     */
    Context context;
    /**
     * A URL click rewrites this in place when the scheme is missing, so later clicks reuse the
     * prefixed value and do not prefix it twice.
     */
    String mUrl;

    /**
     * Fixed type code read by onClick's switch: 3 is email, 4 is phone, 2 is a command, and
     * anything else is treated as a URL.
     */
    private final int spanType;

    private final ChatInformation chatMessage;

    /**
     * Not final, because it is rebound through setChatItem. onClick dereferences it without a null
     * check.
     */
    private BaseChatListItem chatItem;

    public LinkClickableSpan(Context context, String url, int spanType,
            ChatInformation chatMessage, BaseChatListItem chatItem) {
        this.context = context;
        this.mUrl = url;
        this.spanType = spanType;
        this.chatMessage = chatMessage;
        this.chatItem = chatItem;
    }

    public int getSpanType() {
        return spanType;
    }

    /**
     * 设置context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 设置Item
     */
    public void setChatItem(BaseChatListItem chatItem) {
        this.chatItem = chatItem;
    }

    @Override
    public void onClick(@NonNull View widget) {
        LogUtil.i("ChatItemTextURLSpan", "SplitMsg::ClickableSpan::onClick ");

        // A tap is ignored entirely while the item reports isTouched() as true.
        if (!chatItem.isTouched()) {
            switch (spanType) {
                case 3: {
                    LogUtil.d("ChatItemTextURLSpan", "linkify::email click!" + mUrl);
                    MessageMenuBuilder builder = new MessageMenuBuilder(context);
                    builder.addMail().addCopy();
                    // The titles and the types come from the same builder, so types[position] is
                    // the code of the row the user picked.
                    String[] titles = builder.getTitles();
                    final Integer[] types = builder.getTypes();
                    DialogManager.getInstance().showListDialog(context,
                            mUrl,
                            titles,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // An empty fragment turns every row of the menu into a no-op.
                                    if (!TextUtils.isEmpty(mUrl)) {
                                        switch (types[position]) {
                                            // Code 1 copies the raw fragment and confirms with a
                                            // long toast.
                                            case 1:
                                                ClipboardUtil.copyText(context, mUrl);
                                                Toast.makeText(context, R.string.qr_diaplay_copy_success,
                                                        Toast.LENGTH_LONG).show();
                                                break;
                                            // Code 13 hands the address to the email sender.
                                            // ActivityNotFoundException is caught first so it gets
                                            // its own log line; any other exception logs a
                                            // different line but shows the same toast.
                                            case 13:
                                                try {
                                                    ActivityLauncher2.sendEmail(context, mUrl);
                                                } catch (ActivityNotFoundException e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "No Activity found to handle Intent for mailto.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                } catch (Exception e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "Send mail intent exceptions.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                    );
                }
                break;
                case 4: {
                    LogUtil.d("ChatItemTextURLSpan", "linkify::phone click!" + mUrl);
                    MessageMenuBuilder builder = new MessageMenuBuilder(context);
                    // The phone menu has four rows, against two for email. The codes handled below
                    // are 1 copy, 15 dial, 16 SMS and 17 save to contacts; any other code does
                    // nothing.
                    builder.addCall().addShortMessage().addCopy().addExport();
                    String[] titles = builder.getTitles();
                    final Integer[] types = builder.getTypes();
                    DialogManager.getInstance().showListDialog(context,
                            mUrl,
                            titles,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                    if (!TextUtils.isEmpty(mUrl)) {
                                        switch (types[position]) {
                                            case 1:
                                                ClipboardUtil.copyText(context, mUrl);
                                                Toast.makeText(context, R.string.qr_diaplay_copy_success,
                                                        Toast.LENGTH_LONG).show();
                                                break;
                                            case 15:
                                                try {
                                                    // The call handler is told about a system call
                                                    // before the dialer is launched with the number.
                                                    CallHandler.getInstance().startSystemCall();
                                                    ActivityLauncher2.dialPhone(context, mUrl);
                                                } catch (ActivityNotFoundException e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "No Activity found to handle Intent for tel.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                } catch (Exception e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "Send tel request intent exceptions.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                }
                                                break;
                                            case 16:
                                                try {
                                                    // Opens an SMS to the number with an empty body.
                                                    ActivityLauncher2.sendSms(context, mUrl, "");
                                                } catch (ActivityNotFoundException e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "No Activity found to handle Intent for smsto.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                } catch (Exception e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "Send smsto request intent exceptions.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                }
                                                break;
                                            case 17:
                                                try {
                                                    // Opens the system insert screen with the fragment
                                                    // prefilled as the phone number. Failures are
                                                    // reported the same way as for the other rows.
                                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                                    intent.setType("vnd.android.cursor.dir/person");
                                                    intent.setType("vnd.android.cursor.dir/contact");
                                                    intent.setType("vnd.android.cursor.dir/raw_contact");
                                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                                            mUrl);
                                                    context.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "No Activity found to handle Intent for save to contacts.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                } catch (Exception e) {
                                                    LogUtil.e("ChatItemTextURLSpan",
                                                            "Send save contacts request intent exceptions.");
                                                    ToastUtil.showToast(context.getString(
                                                            R.string.send_intent_not_found_activity));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                    );
                }
                break;
                case 2: {
                    // 将片段文本作为指令发送给会话对方
                    Contact contact = null;
                    // Special messages look up the other party in the public-account cache, and
                    // other messages use the contact manager. If neither lookup yields a contact,
                    // nothing is sent.
                    if (chatMessage.isSpecialMsg()) {
                        contact = PublicAccountLogic.getInstance()
                                        .getCachedAccount(chatMessage.oppositeUid);
                    } else {
                        contact = ContactManager3.getInstance().getContact(chatMessage.oppositeUid);
                    }

                    if (contact != null) {
                        // The sender is the current user's imid and the receiver is the contact's
                        // imid. The raw fragment text is the command.
                        PublicAccountLogic.getInstance().sendCommand(mUrl,
                                AccountManager.getInstance().getCurrentUser().imid, contact.getImid());
                    }
                }
                break;
                default: {
                    if (!mUrl.startsWith("http://")
                            && !mUrl.startsWith("https://")
                            && !mUrl.startsWith("ftp://")) {
                        mUrl =  "http://" + mUrl;
                    }
                    // The chat list view is set on the shared OpenAppLogic before handleAppUrl
                    // runs. When handleAppUrl returns false, the URL is opened as an ordinary link
                    // instead.
                    OpenAppLogic.getInstance().setChatListView(chatItem.getChatListView());
                    if (!OpenAppLogic.getInstance().handleAppUrl(context, mUrl)) {
                        ToastUtil.openUrl(context, mUrl, null);
                    }
                    // Runs after the URL has been opened, whether or not handleAppUrl took it. Any
                    // URL containing this path sets the chat-link flag.
                    if (mUrl.contains("im.chat.example/api/qr?p=")) {
                        BeepOrigin.getInstance().setFromChatLink(true);
                    }
                }
            }
        }
    }
}
