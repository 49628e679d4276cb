/*
 * Fills a list with MeetingInfo rows showing date, time and title. Rows are inflated once and
 * reused through a MeetingViewHolder kept in the row's tag. Both scroll callbacks are empty.
 */
package com.baidu.hi.voicecontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.voicecontrol.entity.MeetingInfo;

import java.util.List;

class MeetingListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Stored as passed; a null list gives zero rows and a null item.
     */
    private final List<MeetingInfo> meetings;

    private final LayoutInflater inflater;

    MeetingListAdapter(Context context, List<MeetingInfo> meetings) {
        this.meetings = meetings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return meetings == null ? 0 : meetings.size();
    }

    @Override
    public Object getItem(int arg0) {
        return meetings == null ? null : meetings.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position serves as the id, so ids change when the list order changes.
        return arg0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MeetingViewHolder holder;
        if (convertView != null) {
            // A recycled row carries the holder set on it when it was inflated.
            holder = (MeetingViewHolder) convertView.getTag();
        } else {
            // Inflated with a null parent, so the layout params of the root element are not
            // applied.
            convertView = inflater.inflate(R.layout.voice_chat_listitem_meeting_item, null);

            holder = new MeetingViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        }

        MeetingInfo meeting = meetings.get(position);

        // The values are set on every bind, so a reused row shows the current meeting's date, time
        // and title.
        holder.dateView.setText(meeting.getDate());
        holder.timeView.setText(meeting.getTime());
        holder.title.setText(meeting.getTitle());

        return convertView;
    }

    /**
     * Registered scroll callbacks do nothing here.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    static class MeetingViewHolder {
        TextView dateView;
        TextView timeView;
        TextView title;
    }
}
