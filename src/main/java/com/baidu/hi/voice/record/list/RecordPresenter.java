/*
 * Turns the logger's cached records into the history list's rows and deletes a row's whole group.
 * The constructor registers on the event bus. loadRecords makes the logger re-read, and the
 * logger's VoipEventRecordChange then arrives at onRecordsChanged. That method groups the records
 * and hands the rows to the fragment. release must be called to unregister and drop the fragment;
 * after it, results are silently discarded.
 */
package com.baidu.hi.voice.record.list;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.event.VoipEventRecordChange;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.voice.record.logic.CallRecordDBUtil;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds the call history list: groups the records by their members (newest group first) and
 * deletes a group. Reloads whenever the records change.
 */
class RecordPresenter {

    private RecordListFragment fragment;

    RecordPresenter(RecordListFragment fragment) {
        this.fragment = fragment;
        HiApplication.getEventBus().register(this);
    }

    void loadRecords() {
        CallRecordLogger.getInstance().queryRecords(0);
    }

    @Subscribe
    public void onRecordsChanged(VoipEventRecordChange event) {
        // A LinkedHashMap keeps first-insertion order. The records come newest first, so groups
        // are ordered by their newest call, and each group's first element is its newest.
        final Map<String, List<ConferenceRecord>> groups = new LinkedHashMap<>();
        for (ConferenceRecord record : CallRecordLogger.getInstance().getRecords()) {
            // The "|" keeps the three parts apart. For example, imids "11,22" with no phones or
            // rooms give "11,22||".
            final String key = record.getImidMemberString() + "|" + record.getPhoneMemberString() + "|"
                    + record.getRoomIdString();
            List<ConferenceRecord> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(record);
        }
        final List<RecordItem> items = new ArrayList<>();
        for (List<ConferenceRecord> group : groups.values()) {
            // The group size becomes the count that RecordItem shows as "(n)" when it is above 1.
            items.add(new RecordItem(new RecordEntry(group.get(0)), group.size()));
        }
        // fragment is null after release, so a late event is ignored.
        if (fragment != null) {
            fragment.showRecords(items);
        }
    }

    void deleteRecord(final RecordEntry entry, final int position) {
        final ConferenceRecord record = entry.getRecord();
        // The delete runs on the task queue. The queryRecords it ends with is queued behind it, so
        // the reload sees the row gone and triggers onRecordsChanged.
        TaskExecutor.getInstance().executeInQueue(new Runnable() {
            @Override
            public void run() {
                final CallRecordDBUtil db = CallRecordDBUtil.getInstance();
                // getInstance gives null when no account is signed in; then nothing is deleted,
                // but the row is still removed from the list.
                if (db != null) {
                    // Matching all three member strings deletes every call of the group, not just
                    // the shown newest one.
                    db.deleteByMembers(record.getImidMemberString(), record.getPhoneMemberString(),
                            record.getRoomIdString());
                }
                TaskExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            fragment.removeRecord(position);
                        }
                    }
                });
                CallRecordLogger.getInstance().queryRecords(0);
            }
        });
    }

    /**
     * Must pair with the constructor's register, or the bus keeps this presenter and its fragment
     * alive.
     */
    void release() {
        HiApplication.getEventBus().unregister(this);
        fragment = null;
    }
}
