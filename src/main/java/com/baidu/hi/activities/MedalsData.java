/*
 * Shows a contact's medals in a ViewPager, parsed from a JSON extra, and opens at the index passed
 * in. Without a list, the pager is empty.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.MedalPagerAdapter;
import com.baidu.hi.eapp.entity.json.MedalsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact's medals one a page (extra "medals": the list as JSON), opened on the one tapped in
 * the profile (extra "medals_current_item").
 */
public class MedalsData extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_medals_title);
        String medals = getIntent().getStringExtra("medals");
        // With no extra, or when parsing yields null, the pager gets an empty list instead.
        List<MedalsEntity> list = medals != null ? JSON.parseArray(medals, MedalsEntity.class) : null;
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new MedalPagerAdapter(this, list != null ? list : new ArrayList<MedalsEntity>()));
        ((LinearLayout) findViewById(R.id.people_actions)).addView(pager,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.px_375)));
        // Defaults to the first medal. ViewPager clamps an index past the end to the last page.
        pager.setCurrentItem(getIntent().getIntExtra("medals_current_item", 0));
    }
}
