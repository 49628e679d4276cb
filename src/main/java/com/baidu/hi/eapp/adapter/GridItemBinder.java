/*
 * Binds one app cell of the grid from an EappEntity: its size, name, icon, delete button, message
 * badge, download ring and state badges. In state 1 the cell gets a divider background and a
 * visible delete button; otherwise both are cleared. The delete button's listener reports the
 * click and posts a DeleteEappEvent. Download progress comes from ActiveEappManager by agent id,
 * and the ring is tagged with that id and with its edge view. Entity states 1 and 6 dim the icon
 * and show the download or the update badge.
 */
package com.baidu.hi.eapp.adapter;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.DownloadTask;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.DeleteEappEvent;
import com.baidu.hi.eapp.grid.GridItemHolder;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.widget.progress.CircleProgress;
import com.facebook.drawee.view.SimpleDraweeView;

public class GridItemBinder<T> extends ItemBinder<T> {

    @Override
    public int getLayoutId() {
        return R.layout.eapp_item_grid;
    }

    @Override
    public void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getChildSize(), GridItemHolder.getHeight()));
        RelativeLayout itemDivider = (RelativeLayout) holder.itemView.findViewById(R.id.item_divider);
        final TextView itemName = (TextView) holder.itemView.findViewById(R.id.item_name);
        final SimpleDraweeView itemLogo = (SimpleDraweeView) holder.itemView.findViewById(R.id.item_logo);
        ImageView itemDownIcon = (ImageView) holder.itemView.findViewById(R.id.item_down_icon);
        ImageView itemUpdateIcon = (ImageView) holder.itemView.findViewById(R.id.item_update_icon);
        ImageView itemMsgIcon = (ImageView) holder.itemView.findViewById(R.id.item_msg_icon);
        RelativeLayout itemDeleteIcon = (RelativeLayout) holder.itemView.findViewById(R.id.item_delete_icon);

        CircleProgress circle = (CircleProgress) holder.itemView.findViewById(R.id.sector);
        ImageView loadEdge = (ImageView) holder.itemView.findViewById(R.id.loading_edge);

        itemDeleteIcon.setTag(this);

        final EappEntity appEntity = (EappEntity) item;
        if (state == 1) {
            itemDivider.setBackgroundResource(R.drawable.eapp_center_eapp_edit_divider);
            itemDeleteIcon.setVisibility(View.VISIBLE);
        } else {
            itemDeleteIcon.setVisibility(View.GONE);
            itemDivider.setBackgroundColor(Color.parseColor("#00000000"));
        }
        // The listener is set in every state, even while the icon is hidden, so a recycled view
        // always holds the entity of its current bind.
        itemDeleteIcon.setOnClickListener(new DeleteClickListener(appEntity));

        EappEntity entity = (EappEntity) item;
        // Agent ids 1 and 2 take their names from string resources instead of the entity name. The
        // long id is cast to int before the switch.
        switch ((int) entity.getAgentId()) {
            case 1:
                itemName.setText(R.string.todo);
                break;
            case 2:
                itemName.setText(R.string.file_assist);
                break;
            default:
                itemName.setText(entity.getName());
                break;
        }
        ImageLoader.getInstance().loadEappIcon(entity.getLogo(), itemLogo);

        // The message badge needs a nonzero visibility and a state of exactly 0, so state 1 or any
        // other value hides it.
        if ((entity.getVisibility() != 0) && (state == 0)) {
            itemMsgIcon.setVisibility(View.VISIBLE);
        } else {
            itemMsgIcon.setVisibility(View.GONE);
        }
        // A task registered for this agent id shows the ring and its edge at the task's progress.
        // Without one, both are hidden and the progress is reset to 0, so a recycled cell shows no
        // old progress.
        DownloadTask downLoadTaskInfo = ActiveEappManager.getInstance().getEappInfo(entity.getAgentId());
        if (downLoadTaskInfo != null) {
            circle.setVisibility(View.VISIBLE);
            loadEdge.setVisibility(View.VISIBLE);
            circle.setmSubCurProgress(downLoadTaskInfo.getProgress());
        } else {
            circle.setVisibility(View.GONE);
            loadEdge.setVisibility(View.GONE);
            circle.setmSubCurProgress(0);
        }
        //对进度条设置tag
        circle.setTag(R.id.sector, String.valueOf(entity.getAgentId()));
        // View ids serve as tag keys, so the ring carries both the agent id string and a reference
        // to its edge view.
        circle.setTag(R.id.loading_edge, loadEdge);

        // Full opacity is restored first because the view may come from a dimmed cell.
        // ImageView.setImageAlpha exists from API 16, so older versions fall back to setAlpha.
        if (Build.VERSION.SDK_INT > 15) {
            itemLogo.setImageAlpha(255);
        } else {
            itemLogo.setAlpha(255);
        }
        // State 1 shows the download badge and state 6 the update badge. Both dim the icon to
        // alpha 76 of 255, about 30%. Any other state hides both badges and keeps the alpha of 255
        // set above.
        if (entity.getState() == 1) {
            itemUpdateIcon.setVisibility(View.GONE);
            itemDownIcon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT > 15) {
                itemLogo.setImageAlpha(76);
            } else {
                itemLogo.setAlpha(76);
            }
        } else if (((EappEntity) item).getState() == 6) {
            itemDownIcon.setVisibility(View.GONE);
            itemUpdateIcon.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT > 15) {
                itemLogo.setImageAlpha(76);
            } else {
                itemLogo.setAlpha(76);
            }
        } else {
            itemDownIcon.setVisibility(View.GONE);
            itemUpdateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Captures the entity of one bind. Because bindView replaces the listener each time, a click
     * acts on the entity the cell currently shows.
     */
    private class DeleteClickListener implements View.OnClickListener {
        final EappEntity eappEntity;

        DeleteClickListener(EappEntity entity) {
            this.eappEntity = entity;
        }

        @Override
        public void onClick(View v) {
            // The event is posted only when the clicked view has the id item_delete_icon; clicks
            // from any other view do nothing.
            switch (v.getId()) {
                case R.id.item_delete_icon:
                    if (eappEntity != null) {
                        EappReport report = new EappReport(12);
                        ReportManager.getInstance().report(report);
                        DeleteEappEvent event = new DeleteEappEvent();
                        event.setCommon(eappEntity.isCommon());
                        event.setAgentId(eappEntity.getAgentId());
                        // The event carries the app's agent id and common flag, with the
                        // set-common flag cleared.
                        event.setSetCommonOperation(false);
                        LogUtil.i("ItemViewEapp", "onClick:: 删除->" + eappEntity.getName());
                        HiApplication.getEventBus().post(event);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
