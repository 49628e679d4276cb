/*
 * Loads the teams through a DataListLoader whose callback fetches them all from
 * ContactsSelectGroupLogic. When a load finishes, the callback swaps in the new list, redraws, and
 * reports its size to the AdapterChangeListener as type 4. Row 0 is always the search bar, so
 * every team sits one row below its list index. initData starts a load and cancelLoading stops it.
 * A listener set after a load has finished hears nothing until the next load.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.DataListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact teams page of ContactsSelect: row 0 the search bar, then one row per team with its
 * contact count. The teams are loaded off the main thread; the listener hears the count
 * (adapter type 4).
 */
public class SubContactsGroupAdapter extends BaseAdapter {

    private static final int ADAPTER_TYPE = 4;
    private final Context context;
    private final DataListLoader<ContactsGroupItem> loader;
    private List<ContactsGroupItem> items = new ArrayList<>();
    private AdapterChangeListener adapterChangeListener;

    public SubContactsGroupAdapter(Context context) {
        this.context = context;
        loader = new DataListLoader<ContactsGroupItem>(new UpdateListDataListener<ContactsGroupItem>() {
            @Override
            public List<ContactsGroupItem> loadListData(int startIndex) {
                // startIndex is ignored, and each load returns the whole team list at once.
                return ContactsSelectGroupLogic.getInstance().getTeamGroupItems();
            }

            @Override
            public boolean isListEmpty() {
                // Reads the adapter's current list, which is empty until the first load ends.
                return items.isEmpty();
            }

            @Override
            public void onListDataLoaded(List<ContactsGroupItem> data) {
                // The loaded list replaces the old one as it stands, and the count reported below
                // is its size, excluding the search bar.
                items = data;
                notifyDataSetChanged();
                if (adapterChangeListener != null) {
                    adapterChangeListener.notifyAdapterDataSetChanged(ADAPTER_TYPE, data.size());
                }
            }

            @Override
            public void onListDataUpdated() {
            }
        }) {
        };
    }

    public void initData() {
        loader.startLoading();
    }

    public void cancelLoading() {
        loader.cancelLoading();
    }

    public void setAdapterChangeListener(AdapterChangeListener adapterChangeListener) {
        this.adapterChangeListener = adapterChangeListener;
    }

    @Override
    public int getCount() {
        // Plus one for the search bar, so with no teams the count is 1 and only the search bar
        // shows.
        return items.size() + 1;
    }

    /** The team of a row below the search bar. */
    @Override
    public Object getItem(int position) {
        // Row 0 has no item; row n is items.get(n - 1), e.g. row 3 is the team at index 2.
        return position == 0 ? null : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep search-bar views and team rows in separate recycle pools, so the
        // convertView at each position has the right layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_bar, parent, false);
                // The search bar shows its text view instead of the edit field; this is set once
                // at inflation, and recycled bars keep it.
                convertView.findViewById(R.id.search_edit).setVisibility(View.GONE);
                convertView.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, parent, false);
        }
        ContactsGroupItem item = items.get(position - 1);
        ((TextView) convertView.findViewById(R.id.contacts_group_list_item_name))
                .setText(item.getTeamName() + " (" + item.getTotalCount() + ")");
        return convertView;
    }
}
