/*
 * Loads the call records that share one set of members and drives the detail activity with them.
 * loadRecords queries the database on a TaskExecutor thread, puts a header item before each new
 * day, and posts the result to the main thread, where the first record becomes entry. startCall,
 * startChat and addHiPhoneContact all act on that entry and do nothing until it is loaded.
 * release() drops pending posts and the activity reference, so a load that finishes after the page
 * closes changes nothing.
 */
package com.baidu.hi.voice.record.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.record.list.RecordEntry;
import com.baidu.hi.voice.record.logic.CallRecordDBUtil;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Feeds the record detail page: the calls made with one set of members, under a line per day, and
 * the actions on those members (call again, chat, add the number as a contact).
 */
class RecordDetailPresenter {

    private VoipRecordDetailActivity activity;
    /**
     * Bound to the main looper, so the posted result runs on the UI thread where the activity's
     * views can be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The newest call with these members; null until loaded or when there is none. */
    private RecordEntry entry;

    RecordDetailPresenter(VoipRecordDetailActivity activity) {
        this.activity = activity;
    }

    Handler getHandler() {
        return handler;
    }

    void loadRecords(final String imids, final String phones, final String roomIds) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final CallRecordDBUtil db = CallRecordDBUtil.getInstance();
                // A missing database or any null argument ends the load silently, and the page
                // keeps whatever it showed before.
                if (db == null || imids == null || phones == null || roomIds == null) {
                    return;
                }
                final List<ConferenceRecord> records = db.queryByMembers(imids, phones, roomIds);
                final List<RecordDetailItem> items = new ArrayList<>();
                // A new formatter for each run keeps SimpleDateFormat from being shared between
                // threads.
                final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String day = null;
                for (ConferenceRecord record : records) {
                    final String recordDay = dayFormat.format(new Date(record.getBeginTime()));
                    // A header is added whenever a record's day differs from the previous
                    // record's. For example, days A, A, B give: header A, A, A, header B, B. Each
                    // record is then added under its day.
                    if (!recordDay.equals(day)) {
                        day = recordDay;
                        items.add(new RecordDetailItem(day, record, true));
                    }
                    items.add(new RecordDetailItem(day, record, false));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // activity is null after release(). An empty result leaves entry null, so
                        // the action methods stay inactive.
                        if (activity == null || records.isEmpty()) {
                            return;
                        }
                        // entry is built from the first record the query returned, and every
                        // action on the page uses that record's members.
                        entry = new RecordEntry(records.get(0));
                        final Member single = entry.getSingleMember();
                        activity.onLoadData(items);
                        activity.updateHeadPanel(items, entry.getMeetingEntities());
                        // For a multi-party call the chat tab needs a chat id above 0. For a
                        // two-party call it needs a single member of type 0.
                        activity.updateChatTab(entry.isMultiCall() ? entry.getRecord().chatId > 0
                                : single != null && single.getType() == 0);
                        // The add-contact tab is shown only for a two-party call whose single
                        // member has type 1.
                        activity.updateAddHiPhoneContactTab(!entry.isMultiCall() && single != null && single.getType() == 1);
                    }
                });
            }
        });
    }

    void startCall() {
        if (entry == null) {
            return;
        }
        final List<ContactsWithMeeting> meetings = new ArrayList<>();
        for (MeetingEntity meeting : entry.getMeetingEntities()) {
            // Only hibox devices become ContactsWithMeeting entries; their imid string is parsed
            // with Long.parseLong.
            if (meeting.isHiboxDevice()) {
                meetings.add(new ContactsWithMeeting(Long.parseLong(meeting.getImid()), meeting.getRoomIdXp(),
                        meeting.getDisplayName()));
            }
        }
        final Member single = entry.getSingleMember();
        // A multi-party call is recreated with its imids, meetings and phones. A type 0 member is
        // called through the first meeting if there is one, otherwise by imid. Any other type
        // except 4 is called through getOtherInfo. Type 4, or no single member, starts nothing.
        if (entry.isMultiCall()) {
            InCallPresenter.getInstance().createMultiCall(entry.getImids(), meetings, entry.getPhones(), 0);
        } else if (single != null && single.getType() == 0) {
            if (!meetings.isEmpty()) {
                InCallPresenter.getInstance().createDoubleCallWithContact(meetings.get(0), 0);
            } else {
                InCallPresenter.getInstance().createDoubleCallByImid(single.getImid(), 0);
            }
        } else if (single != null && single.getType() != 4) {
            InCallPresenter.getInstance().createDoubleStrange(single.getOtherInfo(), 0);
        }
    }

    void startChat() {
        if (entry == null || activity == null) {
            return;
        }
        if (entry.isMultiCall()) {
            final long chatId = entry.getRecord().chatId;
            if (chatId > 0) {
                // The second argument is 6 when VoiceUtils.isAboveFiveBillion holds for the chat
                // id, otherwise 2.
                activity.enterTopicAio(chatId, VoiceUtils.isAboveFiveBillion(chatId) ? 6 : 2);
            } else {
                activity.showTopicCreateFailed();
            }
        } else if (entry.getSingleMember() != null) {
            activity.enterDoubleAIO(entry.getSingleMember().getImid());
        }
    }

    /**
     * Unlike the tab check in loadRecords, this does not test the member's type. The phone passed
     * to the contact page is the member's getOtherInfo.
     */
    void addHiPhoneContact() {
        final Member single = entry == null ? null : entry.getSingleMember();
        if (single != null && activity != null) {
            final Intent intent = new Intent(activity, PhoneContactDetail.class);
            intent.putExtra("phone_contact_detail_phone_key", single.getOtherInfo());
            intent.putExtra("phone_contact_detail_type_key", -1);
            activity.startActivity(intent);
        }
    }

    void release() {
        // A null token removes every pending post, including a loaded result not yet delivered. A
        // query still running will post later, but its runnable finds activity null and returns.
        handler.removeCallbacksAndMessages(null);
        activity = null;
    }
}
