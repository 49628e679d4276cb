/*
 * An abstract base list in which subclasses decide, row by row, whether a row starts a section and
 * what that section's title is. getView builds each row as a vertical LinearLayout with a title
 * TextView over an item TextView, and hides the title on rows that do not start a section.
 * setDataSet replaces the list and redraws it; sort does nothing here, and this class never calls
 * it.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.entity.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections: a row that starts a section shows the section's title above the item (a group by its
 * shown name).
 */
public abstract class SectionListAdapter<T> extends BaseAdapter {

    private final Context context;
    private List<T> items = new ArrayList<>();

    public SectionListAdapter(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract boolean isSectionStart(int index, T entity);

    protected abstract String getSectionTitle(int index, T entity);

    /** Puts the items in section order; the default keeps their order. */
    public void sort(List<T> list) {
    }

    public void setDataSet(List<T> list) {
        // A null list becomes an empty one, so getCount never meets null; any other list is kept
        // as passed, not copied.
        items = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a LinearLayout is reused, and the code assumes it is one built below, with the
        // title at child 0 and the item text at child 1.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(new TextView(context));
            row.addView(new TextView(context));
        }
        T entity = items.get(position);
        TextView title = (TextView) row.getChildAt(0);
        if (isSectionStart(position, entity)) {
            title.setText(getSectionTitle(position, entity));
            title.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a recycled row that showed a title gives back that
            // space.
            title.setVisibility(View.GONE);
        }
        ((TextView) row.getChildAt(1)).setText(entity instanceof Group ? ((Group) entity).getDisplayName() : String.valueOf(entity));
        return row;
    }
}
