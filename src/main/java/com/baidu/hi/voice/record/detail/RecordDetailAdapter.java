/*
 * Shows the calls of one record detail as a vertical list mixing two row kinds. getItemViewType
 * maps group items to type 0 and all others to 1, and createItemViewHolder turns those types into
 * a header holder or a body holder, each filling its row in bind. setItems replaces the whole
 * content and redraws every row.
 */
package com.baidu.hi.voice.record.detail;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话详情
 */
public class RecordDetailAdapter extends RecyclerView.Adapter {

    /**
     * Empty callback type handed to each holder's bind; neither holder's bind calls it.
     */
    public interface RecordActionListener {
    }

    private final RecordActionListener listener;

    private final List<RecordDetailItem> items = new ArrayList<>();

    public RecordDetailAdapter(final RecordActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @NonNull
    public DetailViewHolder createItemViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final DetailViewHolder holder;
        // Must mirror getItemViewType: 0 builds a header row and any other type a body row.
        switch (viewType) {
            case 0:
                holder = new HeadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .item_detail_record_head, parent, false));
                break;
            default:
                holder = new BodyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .item_detail_record_body, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        bindItem((DetailViewHolder) holder, position);
    }

    public void bindItem(@NonNull final DetailViewHolder holder, int position) {
        holder.bind(getItem(position), listener, position);
    }

    private RecordDetailItem getItem(final int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).isGroup() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(final List<RecordDetailItem> seq) {
        items.clear();
        // Copies the entries into this adapter's own list, so later changes to seq leave the rows
        // as they are until setItems is called again.
        items.addAll(new ArrayList<>(seq));
        notifyDataSetChanged();
    }

    /**
     * Lets bindItem fill either row kind through one bind call without knowing its concrete type.
     */
    abstract static class DetailViewHolder extends RecyclerView.ViewHolder {

        DetailViewHolder(final View itemView) {
            super(itemView);
        }

        abstract void bind(RecordDetailItem item, RecordActionListener listener, int position);
    }

    static class HeadViewHolder extends DetailViewHolder {

        private final TextView nameView;

        HeadViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_name);
        }

        @Override
        void bind(final RecordDetailItem item, final RecordActionListener listener, final int position) {
            nameView.setText(item.getName());
        }
    }

    static class BodyViewHolder extends DetailViewHolder {

        private final TextView nameView, timeView;

        BodyViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_name);
            timeView = itemView.findViewById(R.id.text_time);
        }

        @Override
        public void bind(final RecordDetailItem item, final RecordActionListener listener, final int position) {
            String status = item.getStatusText();
            nameView.setText(item.getRecordTitle());
            timeView.setText(status);
            int color;
            // Matching the same resource string that RecordDetailItem.getStatusText returns for
            // unanswered calls picks the first color; any other status, including a duration or an
            // empty string, gets the second.
            if (status.equals(HiApplication.context.getString(R.string.void_record_not_response))) {
                color = 0xFFF96870;
            } else {
                color = 0xFF9C9D9E;
            }
            // Both texts get a color on every bind, so a recycled row never keeps the previous
            // item's color.
            nameView.setTextColor(color);
            timeView.setTextColor(color);
        }
    }
}
