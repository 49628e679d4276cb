/*
 * Shows the call-record list. When the view is created, the layout is inflated, a RecordPresenter
 * is built and asked to load records, and records reach the adapter through showRecords. The
 * adapter's row callbacks open the record menu, the detail screen or a delete request on the
 * presenter. The fragment registers on the event bus and with UIEvent in onCreateView, and in
 * onDestroyView it unregisters both and releases the presenter, so these calls must stay paired.
 */
package com.baidu.hi.voice.record.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.event.VoipEventRecordChange;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Voip 通话记录展示
 */
public class RecordListFragment extends Fragment {

    RecordPresenter presenter;
    RecordAdapter adapter;

    private RefreshHandler refreshHandler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.voip_record_list, container, false);

        presenter = new RecordPresenter(this);
        presenter.loadRecords();

        setupList(root);

        refreshHandler = new RefreshHandler(this);
        HiApplication.getEventBus().register(this);
        UIEvent.getInstance().registerHandler(refreshHandler);
        return root;
    }

    private void setupList(View root) {
        RecyclerView listView = root.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setHasFixedSize(true);
        adapter = new RecordAdapter(new RecordAdapter.RecordActionListener() {

            @Override
            public void onItemClick(final RecordItem item, RecyclerView.ViewHolder holder) {
                CallDialogs.showRecordMenu(item.getEntry(), getActivity());
            }

            @Override
            public void onMoreClick(final RecordItem item, RecyclerView.ViewHolder holder) {
                // The request goes through the activity, so the result with code 10000 is
                // delivered to the activity's onActivityResult and not to this fragment.
                final Intent intent = VoipRecordDetailActivity.createEnterIntent(getActivity(), item.getEntry());
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.startActivityForResult(intent, 10000);
                }
            }

            @Override
            public void onDeleteClick(final RecordItem item, int position) {
                presenter.deleteRecord(item.getEntry(), position);
            }
        });
        listView.setAdapter(adapter);


        // Any scroll state change closes the row left swiped open.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.closeOpenItem();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    public void showRecords(List<RecordItem> personLista) {
        adapter.setItems(personLista);
    }

    public void removeRecord(int position) {
        adapter.remove(position);

        // When the removal empties the list, the event is posted through TaskExecutor after a 1000
        // ms delay instead of immediately.
        if (adapter.getItemCount() == 0){
            // 记录删空时，需要刷新语音tab
            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HiApplication.getEventBus().post(new VoipEventRecordChange());
                }
            }, 1000L);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters in the reverse order of registration before releasing the presenter. No bus
        // event or UIEvent message then reaches a fragment whose view is gone.
        UIEvent.getInstance().unregisterHandler(refreshHandler);
        HiApplication.getEventBus().unregister(this);
        presenter.release();
        super.onDestroyView();
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void updateEmpoyeeName(final GetEmployeeEvent event) {
        // Any employee event rebinds every row. A null event, or an adapter not yet built, is
        // ignored.
        if (event == null || adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment weakly, so the handler registered with UIEvent does not keep a destroyed
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    static class RefreshHandler extends Handler {

        private final WeakReference<RecordListFragment> fragmentRef;

        RefreshHandler(RecordListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final RecordListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Only these two message codes rebind the list; every other code is ignored.
                switch (msg.what) {
                    case 36886:
                    case 131136:
                        fragment.refreshList();
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
