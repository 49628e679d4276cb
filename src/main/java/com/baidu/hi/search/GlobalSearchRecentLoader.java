/*
 * Runs recent-search database work for GlobalSearchRecentFragment on TaskExecutor and returns
 * results to the fragment on the UI thread. Load and clear methods check for an attached activity
 * before scheduling and check again after the background work, skipping the UI update if the
 * fragment has detached in the meantime. openRecord checks that a group record still exists, then
 * either opens its chat or removes the record from both the list and the database.
 */
package com.baidu.hi.search;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GroupAssistantActivity;
import com.baidu.hi.db.GlobalSearchDBUtil;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.Collections;
import java.util.List;

/**
 * Loader class for RecentSearch
 */

class GlobalSearchRecentLoader {

    /**
     * The only state; every callback goes back through this fragment.
     */
    final GlobalSearchRecentFragment fragment;

    /**
     * Called on the UI thread after showRecords, so the count matches what is displayed.
     */
    interface RecordsLoadedListener {

        void onRecordsLoaded(int count);
    }

    GlobalSearchRecentLoader(GlobalSearchRecentFragment fragment) {
        this.fragment = fragment;
    }

    void loadRecords() {
        // The activity is read again inside the task because the fragment may detach while the
        // query runs.
        if (fragment.getActivity() != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Only app (eapp) searches are read here; loadRecordsThen reads the general
                    // list.
                    final List<SearchRecord> list = GlobalSearchDBUtil.getInstance().getRecentEappSearches();
                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRecords(list);
                            }
                        });
                    }
                }
            });
        }
    }

    void loadRecordsThen(@Nullable final RecordsLoadedListener listener) {
        if (fragment.getActivity() != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchDBUtil dbUtil = GlobalSearchDBUtil.getInstance();
                    // A null database helper yields an empty list, which shows the placeholder.
                    final List<SearchRecord> list = dbUtil != null ? dbUtil.getRecentSearches() : Collections.<SearchRecord>emptyList();
                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRecords(list);
                                if (listener != null) {
                                    listener.onRecordsLoaded(list.size());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void clearAll() {
        if (fragment.getActivity() != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The database is cleared first, then an empty list is shown directly instead
                    // of reloading.
                    GlobalSearchDBUtil.getInstance().clear();
                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRecords(Collections.<SearchRecord>emptyList());
                            }
                        });
                    }
                }
            });
        }
    }

    void clearEapp() {
        if (fragment.getActivity() != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Removes only app searches, leaving the general recent list in the database.
                    GlobalSearchDBUtil.getInstance().clearEappSearches();
                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRecords(Collections.<SearchRecord>emptyList());
                            }
                        });
                    }
                }
            });
        }
    }

    void openRecord(final SearchRecord record) {
        // Unlike the other methods, this one schedules work without an activity check and posts
        // its UI step to rootView.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The existence check runs on the background thread; its result is captured for
                // the posted UI step.
                final boolean exists = GlobalSearchLogic.getInstance().hasDuplicate(record);
                fragment.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exists) {
                            long id = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getParams(), "_id"));
                            // A record whose _id is 1001 opens GroupAssistantActivity instead of a
                            // chat.
                            if (id == 1001L) {
                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(fragment.getContext(), GroupAssistantActivity.class);
                                    activity.startActivity(intent);
                                }
                            } else if (GlobalSearchLogic.getValueOrEmpty(record.getParams(), "match_TYPE").equals("type_search_groups")) {
                                // For records matched as group searches, a type of "2" maps to
                                // chat intent type 6 and any other value maps to 2. For example,
                                // "2" gives 6 and "1" gives 2.
                                int type = GlobalSearchLogic.getValueOrEmpty(record.getParams(), "type")
                                        .equals("2") ? 6 : 2;
                                IntentUtil.startActivity(fragment.getActivity(), Chat.class,
                                        "chatUserImid", id,
                                        "chat_intent_type", type);
                            } else {
                                // Other group records pass their stored type straight through as
                                // the chat intent type.
                                int type = Integer.parseInt(GlobalSearchLogic.getValueOrEmpty(record.getParams(), "type"));
                                IntentUtil.startActivity(fragment.getActivity(), Chat.class,
                                        "chatUserImid", id,
                                        "chat_intent_type", type);
                            }
                            KickOutUtil.reportGroupOpened();
                        } else {
                            // The record is dropped from the adapter before the toast explains
                            // that the group is no longer accessible.
                            fragment.addRecord(record);
                            fragment.mRecyclerView.scrollBy(1, 0);
                            Activity activity = fragment.getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.search_not_access_group, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                // The delete runs on the background thread right after the UI step is posted, so
                // it is not ordered relative to the on-screen removal.
                if (!exists) {
                    GlobalSearchDBUtil.getInstance().deleteById(record.getId());
                }
            }
        });
    }

}
