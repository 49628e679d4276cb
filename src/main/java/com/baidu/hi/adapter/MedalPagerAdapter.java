/*
 * Pages through medal details in a ViewPager, one layout per MedalsEntity showing its icon,
 * description and reason. instantiateItem adds the built view to the pager and returns that view
 * as the page key, which isViewFromObject compares by identity. destroyItem removes the view and
 * keeps only a weak reference to it in recycledViews.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MedalPagerAdapter extends PagerAdapter {

    /**
     * Taken from the first container passed to instantiateItem and reused for every later page.
     */
    private ViewPager viewPager;

    private final List<MedalsEntity> list;
    /**
     * Weak references, so detached layouts can still be garbage-collected while queued here.
     */
    private final List<WeakReference<LinearLayout>> recycledViews;
    private final LayoutInflater inflater;
    private final ResizeOptions imageSize;

    public MedalPagerAdapter(Context context, List<MedalsEntity> list) {
        this.list = list;
        this.recycledViews = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        ImageLoader.getInstance();
        int size = context.getResources().getDimensionPixelSize(R.dimen.px_375);
        // Icons are decoded at a square of the px_375 dimension, e.g. 375 by 375 pixels if that is
        // its value.
        imageSize = new ResizeOptions(size, size);
    }

    @Override
    public int getCount() {
        // Needs list to be non-null, unlike bindMedal, which checks for null.
        return list.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull View container, int position) {
        if (viewPager == null) {
            viewPager = (ViewPager) container;
        }
        LinearLayout recycledView = null;
        if (recycledViews.size() > 0 && recycledViews.get(0) != null) {
            recycledView = recycledViews.get(0).get();
            bindMedal(recycledView, position);
            recycledViews.remove(0);
        }
        View medalView = bindMedal(null, position);
        // The adapter adds the view to the pager itself and returns the same view as the page key.
        viewPager.addView(medalView);

        return medalView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        LinearLayout layoutItem = (LinearLayout) object;
        // Removes the page from the container before queuing it in recycledViews.
        container.removeView(layoutItem);
        recycledViews.add(new WeakReference<>(layoutItem));
    }

    class MedalViewHolder {
        SimpleDraweeView iconView;
        TextView descText;
        TextView reasonText;
    }

    @SuppressLint("InflateParams")
    private View bindMedal(LinearLayout convertView, int position) {
        View view;
        MedalViewHolder holder;

        // A passed-in layout is expected to carry a MedalViewHolder in its tag from an earlier
        // inflate.
        if (convertView != null) {
            view = convertView;
            holder = (MedalViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.medals_detail_dialog_item, null);
            holder = new MedalViewHolder();
            holder.iconView = (SimpleDraweeView) view.findViewById(R.id.medals_detail_icon);
            holder.descText = (TextView) view.findViewById(R.id.medals_detail_desc);
            holder.reasonText = (TextView) view.findViewById(R.id.medals_detail_reason);
            view.setTag(holder);
        }

        // A null list or out-of-range position returns the view without setting its icon or text.
        if (list != null && position < list.size()) {
            MedalsEntity medalsEntity = list.get(position);
            //辉章图片
            ImageLoader.getInstance().loadMediaIcon(medalsEntity.getIcon_detail(),
                    imageSize, holder.iconView);
            //描述
            holder.descText.setText(medalsEntity.getDesc());
            holder.reasonText.setText(medalsEntity.getReason());
        }

        return view;

    }

}
