/*
 * Builds each grid cell in code as a vertical, centred LinearLayout holding an ImageView above a
 * TextView, fills it from the icons and items arrays at the same index, and forwards taps to the
 * listener given to setOnItemClickListener. The listener can be set or replaced at any time,
 * because each click reads the field when it happens rather than when the cell was bound.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The cells of a grid dialog: an icon over its label; a tap reports the cell's position.
 */
public class DialogGridAdapter extends RecyclerView.Adapter<DialogGridAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        Holder(LinearLayout cell, ImageView icon, TextView label) {
            super(cell);
            this.icon = icon;
            this.label = label;
        }
    }

    private final Context context;
    private final int[] icons;
    private final String[] items;
    private OnItemClickListener listener;

    public DialogGridAdapter(Context context, int[] icons, String[] items) {
        this.context = context;
        this.icons = icons;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        cell.addView(icon);
        cell.addView(label);
        return new Holder(cell, icon, label);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The icon and the label share one index; getItemCount keeps every bound position below
        // both array lengths.
        holder.icon.setImageResource(icons[position]);
        holder.label.setText(items[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time instead of capturing the bind-time
                    // argument, so the reported index follows later moves of the row; it is
                    // RecyclerView.NO_POSITION (-1) once the holder is no longer bound.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is the shorter array, e.g. 5 icons and 3 labels give 3 cells, and the last two
        // icons are never shown.
        return Math.min(icons.length, items.length);
    }
}
