/*
 * Binds the header row of a category in the app grid. It shows or hides the setting link, draws
 * the category name in one color, and in state 1 appends a second colored span and changes the
 * header background. The setting link is visible only for first or common categories when isMyTeam
 * is false. Clicking it posts a StartEditmodeEvent on the app event bus and sends an EappReport(3)
 * through ReportManager.
 */
package com.baidu.hi.eapp.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.event.StartEditmodeEvent;
import com.baidu.hi.eapp.grid.GridItemHolder;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.ReportManager;

public class CategoryTitleBinder<T> extends ItemBinder<T> {

    @Override
    public int getLayoutId() {
        return R.layout.eapp_category_title;
    }

    @Override
    public void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam) {
        RelativeLayout eappCategory = (RelativeLayout) holder.itemView.findViewById(R.id.eapp_category);
        TextView categoryTitle = (TextView) holder.itemView.findViewById(R.id.category_title);
        TextView categorySetting = (TextView) holder.itemView.findViewById(R.id.category_setting);

        // The cast needs the adapter to route only EappCategoryEntity items to this binder; any
        // other T throws ClassCastException here.
        EappCategoryEntity entity = (EappCategoryEntity) item;
        if (entity.isFirst() || entity.isCommon()) {
            if (isMyTeam) {
                categorySetting.setVisibility(View.GONE);
            } else {
                categorySetting.setText(R.string.staff_manage);
                categorySetting.setVisibility(View.VISIBLE);
                // A new listener is attached on every bind of this branch, replacing whatever a
                // recycled view carried.
                categorySetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HiApplication.getEventBus().post(new StartEditmodeEvent());
                        EappReport report = new EappReport(3);
                        ReportManager.getInstance().report(report);
                    }
                });
            }
        } else {
            categorySetting.setVisibility(View.GONE);
        }
        String value = entity.getName();
        // A null name skips everything below, so the title text and background stay as the
        // recycled view left them.
        if (value != null) {
            Resources resources = HiApplication.context.getResources();
            CharSequence fullV = value;
            Spannable spannable = new SpannableString(fullV.toString());
            spannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.c_2)),
                    0, fullV.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            categoryTitle.setText(spannable);

            // State 1 hides the setting link even when the branch above showed it, so this check
            // must run after that branch.
            if (state == 1) {
                categorySetting.setVisibility(View.GONE);
                // Non-common categories keep the empty string, so the append adds no text and only
                // the white background applies.
                String sortValue = "";
                if (entity.isCommon()) {
                    sortValue = resources.getString(R.string.sort_by_drag_common);
                }
                CharSequence sortV = sortValue;
                Spannable spannableChidren = new SpannableString(sortV.toString());
                spannableChidren.setSpan(new ForegroundColorSpan(resources.getColor(R.color.c_3)),
                        0, sortV.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                categoryTitle.append(spannableChidren);
                eappCategory.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                eappCategory.setBackgroundColor(resources.getColor(R.color.background_6_0));
            }
        }
    }

}
