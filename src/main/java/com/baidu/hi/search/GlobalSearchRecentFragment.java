/*
 * Shows recent global-search records in a four-column grid and acts on taps according to the row's
 * view-holder type. onAttach sets eappMode from the host activity. onCreateView builds a
 * GlobalSearchRecentLoader, which reads records on a background thread and hands them back through
 * showRecords and addRecord. Event-bus events for clear, data change, record delete and record
 * update either reload the list or clear it through the same loader. The fragment registers on the
 * bus once its view, loader and adapter exist, and unregisters in onDestroy.
 */
package com.baidu.hi.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.GlobalSearchEappActivity;
import com.baidu.hi.activities.MeetingDetailActivity;
import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.search.event.GlobalSearchClear;
import com.baidu.hi.search.event.GlobalSearchDataChange;
import com.baidu.hi.search.event.GlobalSearchRecordDeleteEvent;
import com.baidu.hi.search.event.GlobalSearchRecordUpdateEvent;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReportManager;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout = global_recent_fragment.xml
 */

public class GlobalSearchRecentFragment extends Fragment {

    /**
     * Public because the loader scrolls this view after removing a record.
     */
    public RecyclerView mRecyclerView;
    /**
     * The loader posts its open-record UI work to this view.
     */
    public View rootView;
    /**
     * Created in onCreateView; every bus handler depends on it, so events must not arrive before
     * that point.
     */
    GlobalSearchRecentLoader loader;

    private SearchResultAdapter adapter;
    /**
     * When true, only app (eapp) searches are loaded and the clear button clears only those.
     */
    private boolean eappMode = false;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the mode is fixed before the first load is chosen.
        eappMode = context instanceof GlobalSearchEappActivity;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.global_recent_fragment, container, false);
        loader = new GlobalSearchRecentLoader(this);
        // Only the general list reports its item count, and only on this first load and only when
        // the host is GlobalSearchActivity.
        if (eappMode) {
            loader.loadRecords();
        } else {
            loader.loadRecordsThen(new GlobalSearchRecentLoader.RecordsLoadedListener() {
                @Override
                public void onRecordsLoaded(int count) {
                    if (getActivity() != null && getActivity() instanceof GlobalSearchActivity) {
                        GlobalSearchLogic.reportItemCount(count);
                    }
                }
            });
        }

        TextView tvBackGroundSearch = (TextView) rootView.findViewById(R.id.bg_search_staff);
        // When eapps are disabled, the background hint switches to the contact-search text.
        if (!EappManager.getInstance().isEappEnabled()) {
            tvBackGroundSearch.setText(R.string.search_contact_txt);
        }
        initRecycler();
        bindClearButton(eappMode);
        // Registering after initRecycler ensures handlers find the adapter and loader in place.
        HiApplication.getEventBus().register(this);
        return rootView;
    }

    /**
     * The clear goes out as a bus event carrying the eapp flag, and onGlobalSearchClear in this
     * fragment picks the matching loader call.
     */
    private void bindClearButton(Boolean eapp) {
        View clear = rootView.findViewById(R.id.btn_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSearchClear event = new GlobalSearchClear(eapp);
                HiApplication.getEventBus().post(event);
                GlobalSearchLogic.reportOption(1);
            }
        });
        expandTouchArea(clear);
    }

    private void expandTouchArea(final View clear) {
        // The 300 ms delay gives layout a chance to run, so getHitRect returns real bounds. Each
        // side then grows by 20 px; for example, a 40x40 button becomes an 80x80 tap area. The
        // delegate is installed on the direct parent and replaces any delegate that parent already
        // had.
        clear.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect delegateArea = new Rect();
                clear.getHitRect(delegateArea);
                delegateArea.top -= 20;
                delegateArea.right += 20;
                delegateArea.left -= 20;
                delegateArea.bottom += 20;
                TouchDelegate touchDelegate = new TouchDelegate(delegateArea, clear);
                View parent = (View) clear.getParent();
                parent.setTouchDelegate(touchDelegate);
            }
        }, 300);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRecycler() {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_recent);
        final GridLayoutManager layout = new GridLayoutManager(HiApplication.context, 4);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);
        // Each tap is dispatched on the holder's class, and each branch reads its id from a
        // different params key: "id", "_id", "uid" or "phone_num".
        adapter = new SearchResultAdapter(new SearchResultAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final SearchRecord record, final RecyclerView.ViewHolder holder) {
                if (holder instanceof SearchResultAdapter.EappViewHolder) {
                    String appId = GlobalSearchLogic.getValueOrEmpty(record.getParams(), "id");
                    // With an empty id nothing opens, but option 6 is still reported.
                    if (!StringUtils2.isEmpty(appId)) {
                        EappEntity eappEntity = EappAgentRepository.getInstance().get(Long.parseLong(appId));
                        if (eappEntity != null) {
                            // Only state 5 opens the app directly. Any other state reports event
                            // 18, makes this entity the current eapp and opens the detail page.
                            if (eappEntity.getState() == 5) {
                                EappConfig.getInstance().openEapp(getActivity(), eappEntity);
                            } else {
                                // not ready to open: show the detail page
                                EappReport report = new EappReport(18);
                                ReportManager.getInstance().report(report);
                                Intent intent = new Intent(getActivity(), EappDetailActivity.class);
                                ActiveEappManager.getInstance().setCurrentEapp(eappEntity);
                                FragmentActivity fragmentActivity = getActivity();
                                if (fragmentActivity != null) {
                                    fragmentActivity.startActivity(intent);
                                }
                            }
                        } else {
                            LogUtil.e("global search develop", "EappEntity not found");
                        }
                    }
                    GlobalSearchLogic.reportOption(6);
                } else if (holder instanceof SearchResultAdapter.GroupViewHolder ||
                        holder instanceof SearchResultAdapter.SearchGroupViewHolder) {
                    // open the record
                    loader.openRecord(record);
                    GlobalSearchLogic.reportOption(2);

                } else if (holder instanceof SearchResultAdapter.PublicViewHolder) {
                    // Public accounts use the "_id" param and open the chat with intent type 7.
                    long chatUserImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getParams(), "_id"));
                    KickOutUtil.reportPublicOpened();
                    IntentUtil.startActivity(getActivity(), Chat.class,
                            "chatUserImid", chatUserImid,
                            "chat_intent_type", 7,
                            "chat_from", "global_search");
                    GlobalSearchLogic.reportOption(5);
                } else if (holder instanceof SearchResultAdapter.FriendViewHolder) {
                    long chatUserImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getParams(), "_id"));
                    IntentUtil.startActivity(getActivity(), Chat.class,
                            "chatUserImid", chatUserImid,
                            "chat_from", "global_search");
                    KickOutUtil.reportFriendOpened();
                    GlobalSearchLogic.reportOption(3);
                } else if (holder instanceof SearchResultAdapter.StaffViewHolder) {
                    // Staff records use "uid" instead of "_id".
                    long chatUserImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(record.getParams(), "uid"));
                    KickOutUtil.reportStaffOpened();
                    if (chatUserImid == 0) {    //用户未绑定
                        Toast.makeText(getActivity(), R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                    } else if (chatUserImid == AccountManager.getInstance().getCurrentUser().imid) {
                        Toast.makeText(getActivity(), R.string.bdstaff_search_self, Toast.LENGTH_LONG).show();
                    } else {
                        IntentUtil.startActivity(getActivity(), Chat.class,
                                "chatUserImid", chatUserImid,
                                "chat_from", "global_search");
                    }
                    GlobalSearchLogic.reportOption(3);
                } else if (holder instanceof SearchResultAdapter.MeetingViewHolder) {
                    // Meeting records copy four params into extras, and this branch reports no
                    // option.
                    String id = GlobalSearchLogic.getValueOrEmpty(record.getParams(), "_id");
                    Map<String, String> extras = new HashMap<>();
                    extras.put("_id", id);
                    extras.put("name", GlobalSearchLogic.getValueOrEmpty(record.getParams(), "name"));
                    extras.put("address", GlobalSearchLogic.getValueOrEmpty(record.getParams(), "address"));
                    extras.put("phone", GlobalSearchLogic.getValueOrEmpty(record.getParams(), "phone"));

                    IntentUtil.startActivity(getActivity(), MeetingDetailActivity.class, extras);
                } else if (holder instanceof SearchResultAdapter.PhoneContactViewHolder) {
                    Intent intent = new Intent(GlobalSearchRecentFragment.this.getActivity(), PhoneContactDetail.class);
                    intent.putExtra("phone_contact_detail_phone_key", GlobalSearchLogic.getValueOrEmpty(record.getParams(), "phone_num"));
                    intent.putExtra("phone_contact_detail_type_key", 2);       //从全局搜索进入,key=2;
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        fragmentActivity.startActivity(intent);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Returning false lets the RecyclerView still receive the touch after the host activity is
        // finished.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof GlobalSearchActivity || getActivity() instanceof GlobalSearchEappActivity) { // finish the search activity on any touch
                    getActivity().finish();
                }
                return false;
            }
        });
    }

    @Subscribe
    public void onGlobalSearchClear(GlobalSearchClear e) {
        // The flag was set by bindClearButton from the mode of the fragment that sent the event.
        if (e.isClearEapp()) {
            loader.clearEapp();
        } else {
            loader.clearAll();
        }
    }

    @Subscribe
    public void onGlobalSearchDataChange(GlobalSearchDataChange e) {
        // Reloads the same way as the first load but passes no listener, so the item count is
        // reported only once per view creation.
        if (eappMode) {
            loader.loadRecords();
        } else {
            loader.loadRecordsThen(null);
        }
    }

    @Subscribe
    public void onGlobalSearchRecordDeleteEvent(GlobalSearchRecordDeleteEvent e) {
        if (e != null && e.getRecord() != null) {
            refreshIfPresent(e.getRecord(), adapter.getData());
        }
    }

    @Subscribe
    public void onGlobalSearchRecordUpdateEvent(GlobalSearchRecordUpdateEvent e) {
        if (e != null && e.getRecord() != null) {
            refreshIfPresent(e.getRecord(), adapter.getData());
        }
    }

    /**
     * Reloads only when a shown record has the same id. It returns on the first match, so
     * duplicate ids trigger a single reload, and an empty list does nothing.
     */
    private void refreshIfPresent(@NonNull SearchRecord record, @NonNull List<SearchRecord> searchRecords) {
        for (SearchRecord inner : searchRecords) {
            if (record.getId() == inner.getId()) {
                if (eappMode) {
                    loader.loadRecords();
                } else {
                    loader.loadRecordsThen(null);
                }
                return;
            }
        }
    }

    //from loader
    public void addRecord(SearchRecord record) {
        // Called by the loader when a tapped group no longer exists; despite the method name, it
        // removes the record from the adapter.
        adapter.removeItem(record);
    }

    //from loader
    public void showRecords(List<SearchRecord> records) {
        // An empty list normally shows the placeholder. In eapp mode the placeholder is hidden
        // again, so both the placeholder and the list stay hidden.
        if (records.size() == 0) {
            rootView.findViewById(R.id.layout_placeholder).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_list).setVisibility(View.GONE);
            if (eappMode) {
                rootView.findViewById(R.id.layout_placeholder).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.layout_placeholder).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
        }
        // The data is set even when the list is empty, so the adapter drops any previously shown
        // rows.
        adapter.setData(records);
    }

    @Override
    public void onDestroy() {
        // Unregistering here rather than in onDestroyView means events can still reach the
        // fragment while its view is gone; the loader's activity checks then skip the UI work.
        HiApplication.getEventBus().unregister(this);
        super.onDestroy();
    }
}
