/*
 * Turns one ConferenceRecord into the text of a call-detail row. The title joins the call
 * direction, the start time and, for multi-party calls, a member count. The status is either an
 * outcome label or a formatted duration. Time and summary are computed once in the constructor,
 * while the status is worked out again from the record's state on each call. Items flagged as
 * group serve as header rows that show only their name.
 */
package com.baidu.hi.voice.record.detail;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.voice.record.list.BaseRecordItem;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.widget.showcase.TimeFormatter;

class RecordDetailItem extends BaseRecordItem {

    private final String name;

    private boolean groupFlag;

    private final String time;

    private final String summary;

    /**
     * name is taken from the imid argument, and its value is what a group header row displays.
     */
    RecordDetailItem(final String imid, final ConferenceRecord data, boolean isGroup) {
        super(data);
        name = imid;
        groupFlag = isGroup;
        time = TimeFormatter.formatTime(data.getBeginTime());
        summary = buildSummary(data);
    }

    /** A multi-party call adds its member count after the time; a two-party call adds nothing. */
    private static String buildSummary(final ConferenceRecord data) {
        return data.multi ? " " + HiApplication.context.getString(R.string.void_record_detail_member_number,
                data.members.size()) : "";
    }

    String getRecordTitle() {
        final String from = isOutgoing() ?
                HiApplication.context.getString(R.string.void_record_out) :
                HiApplication.context.getString(R.string.void_record_in);
        return from + time + summary;
    }

    String getStatusText() {
        // isMute holds isConnected(); a false value sends unconnected calls to the rejection or
        // no-answer labels below.
        boolean isMute = isConnected();
        long stopTime = getStopTime();
        String duration;
        // A cancel cause takes priority over every other state: 1, 2 and 100 read as no answer, 3
        // as rejected, 4 as a duration from the call start, any other as "--"; here stopTime is
        // used without the end-time fallback below.
        if (hasCancelCause()) {
            switch (getCancelCause()) {
                case 1:
                case 2:
                case 100:
                    duration = HiApplication.context.getString(R.string.void_record_not_response);
                    break;
                case 3:
                    duration = HiApplication.context.getString(R.string.voip_record_rejected);
                    break;
                case 4:
                    duration = formatDuration(stopTime - record.getBeginTime());
                    break;
                default:
                    duration = "--";
                    break;
            }
        } else {
            // A stop time of zero or less falls back to the record's end time.
            stopTime = stopTime > 0 ? stopTime : record.getEndTime();
            // Outgoing checks run in order, so a record still calling shows an empty status before
            // any failure or rejection flag is looked at.
            if (isOutgoing()) {
                if (isCalling()) {
                    duration = "";
                } else if (isCreateFailed()) {
                    duration = HiApplication.context.getString(R.string.voip_record_create_failed);
                } else if (isCanceled()) {
                    duration = HiApplication.context.getString(R.string.voip_record_canceled);
                } else if (isRejected()) {
                    duration = HiApplication.context.getString(R.string.double_rejected_caller);
                } else if (!isMute && isAllRejected()) {
                    duration = HiApplication.context.getString(R.string.double_rejected_caller);
                } else if (!isMute) {
                    duration = HiApplication.context.getString(R.string.void_record_allnot_response);
                } else {
                    duration = formatDuration(stopTime - record.getBeginTime());
                }
            } else {
                if (!isMute && isSelfRejected()) {
                    duration = HiApplication.context.getString(R.string.voip_record_rejected);
                } else if (!isMute && isPeerRejected()) {
                    duration = HiApplication.context.getString(R.string.voip_record_rejected);
                } else if (!isMute) {
                    duration = HiApplication.context.getString(R.string.void_record_not_response);
                } else {
                    // For example, stop 200000 ms and join 80000 ms give 120000 ms, shown as two
                    // minutes.
                    long mJoinTime = getJoinTime();
                    // count from the join time when it is known, otherwise from the call start
                    long passTime = mJoinTime > 0 ?  (stopTime - mJoinTime) : (stopTime - record.getBeginTime());
                    duration = formatDuration(passTime);
                }
            }
        }
        return duration;
    }

    /**
     * Works in whole seconds, dropping milliseconds: 59999 ms shows as 59 seconds, 120000 ms uses
     * the minutes-only string with 2, and 125000 ms the minutes-and-seconds string with 2 and 5.
     */
    private String formatDuration(long passTime) {
        String duration;
        final long durationSecond = passTime / 1000;
        if (durationSecond < 60) {
            duration = HiApplication.context.getString(R.string.void_record_detail_second, durationSecond);
        } else {
            int minutes = (int) durationSecond/60;
            int seconds = (int) durationSecond%60;
            if (seconds == 0) {
                duration = HiApplication.context.getString(R.string.void_record_detail_mintue, minutes);
            } else {
                duration = HiApplication.context.getString(R.string.void_record_detail_passtime, minutes
                        , seconds);
            }
        }
        return duration;
    }

    @Override
    public String toString() {
        // Group items print as "group:" plus name; the others print the record's begin time.
        return groupFlag ? "group:" + name : String.valueOf(record.getBeginTime());
    }

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return groupFlag;
    }
}
