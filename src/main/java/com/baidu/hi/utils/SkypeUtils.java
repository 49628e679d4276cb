/*
 * Turns copied clipboard text into a meeting card that is offered in the chat screen.
 * buildSkypeCardMessage runs the extract helpers over the text. It needs at least one dial-in
 * phone and exactly one distinct meeting id. It then packs up to two phones, the id, the url and
 * an inviter taken from the url into a Bundle on a Handler message. showSkypeCardPopup reads that
 * same Bundle by the same keys, fills a popup above the input box (new or reused), and on a tap
 * sends the card through the presenter and clears the input. The pattern lists come from
 * VoipTimeouts and are compiled again on every call.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.message.MsgSenderPresenter;
import com.baidu.hi.entity.SkypeCardEntity;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.widget.ChatEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkypeUtils {

    /**
     * 生成SkypeHeader popwindow
     */
    @SuppressLint("InflateParams")
    public static PopupWindow showSkypeCardPopup(PopupWindow popupWindow,
                                                 Bundle bundle,
                                                 Context context,
                                                 MsgSenderPresenter presenter,
                                                 ChatEditText chatEditText) {

        View card;
        // A null window causes the card view and window to be built. A passed-in window is reused
        // with its content view, so callers should keep the returned window and pass it back to
        // refill the same card.
        if (popupWindow == null) {
            card = LayoutInflater.from(context).inflate(R.layout.chat_skype_info_card, null);
            // Measuring with 0,0 (unspecified) specs yields the content's natural size.
            card.measure(0, 0);
            popupWindow = new PopupWindow(card, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            // The window gets a non-null transparent background, and outside touches are enabled.
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
            popupWindow.setAnimationStyle(R.style.LinkCardPopupAnimation);

            View lineView = card.findViewById(R.id.line);
            lineView.setVisibility(View.GONE);
        } else {
            card = popupWindow.getContentView();
        }

        LinearLayout phoneLinearLayout = card.findViewById(R.id.chat_skype_meeting_card_tips_layout);
        phoneLinearLayout.setVisibility(View.VISIBLE);

        final String inviter = bundle.getString("inviter");
        final String telephone1 = bundle.getString("telephone1");
        final String telephone2 = bundle.getString("telephone2");
        // meetingId defaults to empty when the key is absent, so the contains and endsWith calls
        // below still have a string to work on.
        final String meetingId = bundle.getString("meetingId", "");
        final String url = bundle.getString("url");

        final String inviterTitle = context.getResources().getString(R.string.skype_meeting_card_inviter);
        final String telephoneTitle = context.getResources().getString(R.string.skype_meeting_card_phone);
        final String meetingIdTitle = context.getResources().getString(R.string.skype_meeting_card_id);
        final String urlTitle = context.getResources().getString(R.string.skype_meeting_card_skype);

        TextView inviterView = card.findViewById(R.id.skype_card_inviter);
        inviterView.setText(Html.fromHtml("<b>" + inviterTitle + "</b>" + (TextUtils.isEmpty(inviter) ? ("-") : inviter)));

        TextView phoneView = card.findViewById(R.id.skype_card_phone);

        // Builds a dial string from the phone, two commas, the meeting id, and a trailing # unless
        // the id already holds one. For example, telephone1 "123" with meetingId "456" gives
        // "123,,456#", and meetingId "456#" also gives "123,,456#".
        StringBuilder telephone1Sb = new StringBuilder(telephone1);
        telephone1Sb.append(",,").append(meetingId);

        if (!meetingId.contains("#")) {
            telephone1Sb.append("#");
        }

        // The second dial string stays empty when telephone2 is absent, and the card entity then
        // receives "" for it.
        StringBuilder telephone2Sb = new StringBuilder();
        if (!TextUtils.isEmpty(telephone2)) {
            telephone2Sb.append(telephone2);
            telephone2Sb.append(",,").append(meetingId);
            if (!meetingId.contains("#")) {
                telephone2Sb.append("#");
            }
        }

        String phone;
        if (!TextUtils.isEmpty(telephone2)) {
            phone = telephone1Sb.toString() + "\n" + telephone2Sb.toString();
        } else {
            phone = telephone1Sb.toString();
        }

        // Shows the first dial string, and adds the second after a newline only when telephone2 is
        // set.
        phoneView.setText(Html.fromHtml("<b>" + telephoneTitle + "</b>" + (TextUtils.isEmpty(phone) ? ("-")
                : TextUtils.isEmpty(telephone2) ? telephone1Sb.toString() : telephone1Sb.toString() + "\n" + telephone2Sb.toString())));

        // Drops one trailing # for display only. "456#" is shown as "456", while the entity sent
        // on tap keeps "456#".
        String tempStr = meetingId.endsWith("#") ? meetingId.substring(0, meetingId.length() - 1) : meetingId;
        TextView idView = card.findViewById(R.id.skype_card_id);
        idView.setText(Html.fromHtml("<b>" + meetingIdTitle + "</b>" + (TextUtils.isEmpty(tempStr) ? ("-")
                : tempStr)));

        TextView urlView = card.findViewById(R.id.skype_card_url);
        urlView.setText(Html.fromHtml("<b>" + urlTitle + "</b>" + (TextUtils.isEmpty(url) ? ("-") : url)));

        final PopupWindow finalPopupWindow = popupWindow;
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the card sends all five values as one card message, closes the
                // popup and empties the input box.
                SkypeCardEntity entity = new SkypeCardEntity(inviter, telephone1Sb.toString(),
                        telephone2Sb.toString(), meetingId, url);

                presenter.sendSkypeCardMessage(entity);
                finalPopupWindow.dismiss();
                chatEditText.setText("");
            }
        });

        // The card is measured again after its texts are set, because its height depends on them.
        card.measure(0, 0);
        chatEditText.measure(0, 0);
        // The y offset is the negative of card height plus input height plus 10dp, which places
        // the popup above the input box with a 10dp gap. For example, a 300px card and a 120px
        // input with 10dp = 30px give an offset of -450.
        popupWindow.showAsDropDown(chatEditText, 0, -card.getMeasuredHeight() - chatEditText.getMeasuredHeight() -
                ToastUtil.dip2px(10));

        return popupWindow;
    }

    /**
     * 构造Skype卡片消息，通过Handler机制更新UI
     */
    public static Message buildSkypeCardMessage(Handler uiHandler, String clipMessage) {

        // Stays null when no phone matched, when the meeting id count is not exactly one, or when
        // any exception occurs.
        Message message = null;

        try {
            List<String> phones = SkypeUtils.extractTelephones(clipMessage);

            if (phones != null && !phones.isEmpty()) {
                List<String> meetingIds = SkypeUtils.extractMeetingIds(clipMessage);

                // Zero ids, or two or more distinct ids, produce no message.
                if (meetingIds != null && meetingIds.size() == 1) { //skype只有一个会议号
                    String url = SkypeUtils.extractUrl(clipMessage);
                    //only one meeting id

                    String meetingId = meetingIds.get(0);

                    List<SkypeEntity> skypeEntities = new ArrayList<>();

                    // Every phone is paired with the single meeting id, but only the first two
                    // pairs are read below.
                    for (String phone : phones) {
                        SkypeEntity entity = new SkypeEntity();
                        entity.telephone = phone;
                        entity.meetingId = meetingId;
                        skypeEntities.add(entity);
                    }

                    // obtainMessage sets uiHandler as the message target. The what value 6 must
                    // match what that handler checks.
                    message = uiHandler.obtainMessage();
                    message.what = 6;
                    Bundle bundle = new Bundle();

                    // The url and inviter keys are left out when no url matched, and the popup
                    // then shows "-" for them.
                    if (!TextUtils.isEmpty(url)) {
                        bundle.putString("url", url);
                        bundle.putString("inviter", extractInviter(url));
                    }

                    // phones is non-empty here, so telephone1 and meetingId are set in every
                    // returned message, while telephone2 is set only when two or more phones
                    // matched.
                    if (skypeEntities.size() >= 1) {//收到手机号，且有会议号
                        bundle.putString("telephone1", skypeEntities.get(0).telephone);
                        bundle.putString("meetingId", skypeEntities.get(0).meetingId);

                    }

                    if (skypeEntities.size() >= 2) {
                        bundle.putString("telephone2", skypeEntities.get(1).telephone);
                    }

                    message.setData(bundle);
                }
            }
        } catch (Exception e) {
            // Any runtime failure during matching yields null instead of propagating.
            LogUtil.d("SkypeUtils", "SkypeCard::skype not match");
            message = null;
        }

        return message;
    }

    /**
     * Parcelable pair of a phone and a meeting id. The constructor reads fields in the order
     * writeToParcel writes them, so changing one without the other breaks unparceling.
     */
    public static class SkypeEntity implements Parcelable {
        public String telephone;
        public String meetingId;


        public static final Creator<SkypeEntity> CREATOR = new Creator<SkypeEntity>() {
            @Override
            public SkypeEntity createFromParcel(Parcel in) {
                return new SkypeEntity(in);
            }

            @Override
            public SkypeEntity[] newArray(int size) {
                return new SkypeEntity[size];
            }
        };

        public SkypeEntity() {
        }

        protected SkypeEntity(Parcel in) {
            telephone = in.readString();
            meetingId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(telephone);
            dest.writeString(meetingId);
        }
    }

    /**
     * extract skype telephones
     */
    public static List<String> extractTelephones(String data) {
        // Null or empty input returns null rather than an empty list, so callers check both.
        if (!TextUtils.isEmpty(data)) {
            List<String> phones = new ArrayList<>();
            //extract skype telephones
            boolean isMatched = false;

            // Patterns are tried in list order, and the first pattern with any match wins while
            // later ones are skipped. Every match of that pattern is kept in order with
            // duplicates, using group 1 of each.
            for (String pattern : VoipTimeouts.skypeMeetingPhonenumRegexList) {
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(data);
                while (m.find()) {
                    phones.add(m.group(1));
                    isMatched = true;
                }

                if (isMatched) {
                    break;
                }
            }

            return phones;
        }

        return null;
    }


    /**
     * extract skype meeting ids
     */
    public static List<String> extractMeetingIds(String data) {
        if (!TextUtils.isEmpty(data)) {
            List<String> meetingIds = new ArrayList<>();

            // Unlike the phones, every pattern here is applied and ids from all of them are merged
            // with repeats skipped. An id found by several patterns or several times therefore
            // counts once in the size check of buildSkypeCardMessage.
            for (String pattern : VoipTimeouts.skypeMeetingConfidRegexList) {
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(data);
                while (m.find()) {
                    String id = m.group(1);
                    if (!meetingIds.contains(id)) {
                        meetingIds.add(id);
                    }
                }
            }

            return meetingIds;
        }

        return null;
    }

    /**
     * extract skype conference url
     */
    @VisibleForTesting
    protected static String extractUrl(String data) {
        if (!TextUtils.isEmpty(data)) {
            String url = null;
            boolean isMatched = false;
            // The first pattern with a match wins. Within that pattern the last match found is
            // kept, and the whole match (group 0) is used rather than group 1.
            for (String pattern : VoipTimeouts.skypeMeetingUrlRegexList) {
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(data);
                while (m.find()) {
                    url = m.group();
                    isMatched = true;
                }

                if (isMatched) {
                    break;
                }
            }

            return url;
        }

        return null;
    }


    /**
     * 生成发送者
     */
    @VisibleForTesting
    protected static String extractInviter(String url) {
        String inviter = null;

        if (!TextUtils.isEmpty(url)) {
            // The inviter is the whole first match of ClipboardUtil.urlPattern within the url, or
            // null when the url is empty or nothing matches.
            Matcher m = ClipboardUtil.urlPattern.matcher(url);
            if (m.find() && m.groupCount() >= 0) {
                inviter = m.group(0);
            }
        }
        return inviter;
    }


}
