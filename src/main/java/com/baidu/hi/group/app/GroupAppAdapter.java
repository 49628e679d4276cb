/*
 * Shows a list of group apps in a RecyclerView, each item a logo and a name that opens the app
 * when tapped. The framework callbacks onCreateViewHolder and onBindViewHolder only forward to the
 * public newViewHolder and bindItem, so those two hold the item logic. Every logo is requested at
 * one square size read once in the constructor, and taps on apps whose status is 0 are only
 * logged.
 */
package com.baidu.hi.group.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

public class GroupAppAdapter extends RecyclerView.Adapter<GroupAppAdapter.AppViewHolder> {


    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView logoImg;
        final TextView nameText;


        AppViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.group_app_name);
            logoImg = itemView.findViewById(R.id.group_app_head);
        }
    }

    /**
     * Holds the caller's list itself, not a copy, so later changes to it show after a notify call;
     * a null list counts as zero items.
     */
    private final List<GroupApp> groupApps;
    final Context context;
    private final ResizeOptions imageSize;

    public GroupAppAdapter(Context context, List<GroupApp> apps) {
        this.groupApps = apps;
        this.context = context;
        // Side of the square logo decode size in pixels; for example a 48 px dimension gives
        // ResizeOptions(48, 48).
        int px = context.getResources().getDimensionPixelSize(R.dimen.hw_0);
        imageSize = new ResizeOptions(px, px);
    }

    @NonNull
    public AppViewHolder newViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View appItem = View.inflate(viewGroup.getContext(),
                R.layout.askerov_example_item_grid, null);
        return new AppViewHolder(appItem);
    }

    public void bindItem(@NonNull AppViewHolder holder, int position) {
        // Captured as final so the click listener below acts on the app bound at this position; a
        // rebind sets a fresh listener.
        final GroupApp groupApp = groupApps.get(position);
        holder.nameText.setText(groupApp.getName());
        ImageLoader.getInstance().loadCardImage(groupApp.getLogo(), imageSize, holder.logoImg);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 0 only logs; any other value opens the app with no extra data.
                if (groupApp.getStatus() == 0) {
                    LogUtil.i("GroupAppAdapter", "onClick:: 没有开启");
                } else {
                    GroupAppManager.getInstance().openApp(context, groupApp, null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupApps == null ? 0 : groupApps.size();
    }

}
