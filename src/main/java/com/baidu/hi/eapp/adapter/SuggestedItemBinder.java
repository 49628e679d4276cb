/*
 * Binds a suggested-app cell from an EappEntity, using the holder's alternate width and the tall
 * grid height. It shows the app's name, description and logo, plus a new badge when the entity is
 * new. The first position gets a larger left margin than the others.
 */
package com.baidu.hi.eapp.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.grid.GridItemHolder;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class SuggestedItemBinder<T> extends ItemBinder<T> {

    public SuggestedItemBinder() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.eapp_suggested_item_grid;
    }

    @Override
    public void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getAltChildSize(), GridItemHolder.getTallHeight()));
        TextView itemName = (TextView) holder.itemView.findViewById(R.id.item_name);
        TextView itemDescribe = (TextView) holder.itemView.findViewById(R.id.item_describe);
        SimpleDraweeView itemLogo = (SimpleDraweeView) holder.itemView.findViewById(R.id.item_logo);
        ImageView itemNewIcon = (ImageView) holder.itemView.findViewById(R.id.item_new_icon);
        RelativeLayout itemLayout = (RelativeLayout) holder.itemView.findViewById(R.id.item_layout);
        int leftMargin = 0;
        // Position 0 gets one twentieth of the cell width with integer division: a 100 px cell
        // gives 5 px and a 30 px cell gives 1 px. Every other position gets a fixed 2 dp,
        // converted to pixels.
        if (position == 0) {
            leftMargin = holder.getAltChildSize() / 20;
        } else {
            leftMargin = ToastUtil.dip2px(2.0f);
        }

        // Fresh params replace the inner layout's own, so any margins from XML are dropped and
        // only the left margin remains.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftMargin, 0, 0, 0);
        itemLayout.setLayoutParams(layoutParams);
        EappEntity entity = (EappEntity) item;
        itemNewIcon.setVisibility(entity.isNew() ? View.VISIBLE : View.GONE);
        itemName.setText(entity.getName());
        itemDescribe.setText(entity.getDescription());
        ImageLoader.getInstance().loadEappIcon(entity.getLogo(), itemLogo);
    }
}
