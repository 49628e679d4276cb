/*
 * Builds the conference bar in code: a tappable line of text, a member pager of fixed height and
 * its page indicator, stacked vertically and hidden at first. The fragment attaches itself to the
 * VoipBarPresenter singleton when its view is made and releases it when the view goes. It then
 * asks for ongoing conferences. The public show and hide methods switch each part on or off.
 * showMessageBar names each conference, and showPager hands the pager an adapter and links the
 * indicator to it.
 */
package com.baidu.hi.voice.record.notification;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.ConferenceMemberPager;
import com.baidu.hi.voice.record.widget.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar over the call history that tells of conferences still going on; a tap on it opens their
 * members in a pager, its pages marked by the indicator.
 */
public class VoipBarFragment extends Fragment {

    private TextView messageBar;
    private ViewPager pager;
    private CircleIndicator indicator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        messageBar = new TextView(inflater.getContext());
        messageBar.setVisibility(View.GONE);
        messageBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only asks the presenter; this fragment opens the pager only when showPager
                // is called.
                VoipBarPresenter.getInstance().showMemberPager();
            }
        });
        pager = new ViewPager(inflater.getContext());
        // A view built in code has no id, so the pager gets a unique one, which page adapters that
        // hold fragments use to place their pages.
        pager.setId(View.generateViewId());
        pager.setVisibility(View.GONE);
        indicator = new CircleIndicator(inflater.getContext());
        indicator.setVisibility(View.GONE);
        root.addView(messageBar);
        // a ViewPager fills all the height it is offered: its page of members gets a height of its own
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(200)));
        root.addView(indicator);
        // Attach and the query come after every view is built and added, so any show or hide call
        // they lead to finds the fields set.
        VoipBarPresenter.getInstance().attach(this);
        VoipBarPresenter.getInstance().queryOfflineConference();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the attach in onCreateView: the presenter lets the fragment go before its
        // views are torn down.
        VoipBarPresenter.getInstance().release();
        super.onDestroyView();
    }

    public void showMessageBar(VoipBarData data) {
        final List<String> names = new ArrayList<>();
        // The loop locks the conference list itself, so code that also synchronizes on that list
        // cannot change it mid-loop.
        synchronized (data.getConferences()) {
            for (Conference conference : data.getConferences()) {
                if (!TextUtils.isEmpty(conference.displayName)) {
                    names.add(conference.displayName);
                } else {
                    // a conference of no group is named by its members
                    for (ConferenceMember member : conference.getMembers()) {
                        names.add(member.getDisplayName());
                    }
                }
            }
        }
        // All names go on one line, e.g. a conference named A and an unnamed one with members B
        // and C give "A、B、C".
        messageBar.setText(TextUtils.join("、", names));
        messageBar.setVisibility(View.VISIBLE);
    }

    public void hideMessageBar() {
        messageBar.setVisibility(View.GONE);
    }

    public void showPager(ConferenceMemberPager adapter) {
        pager.setAdapter(adapter);
        pager.setVisibility(View.VISIBLE);
        // The indicator observes the adapter, so its dots follow any change in the number of
        // pages.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        // Comes after setAdapter, so the pager handed to the indicator already has its pages.
        indicator.setViewPager(pager);
        indicator.setVisibility(View.VISIBLE);
    }

    public void hidePager() {
        pager.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
    }
}
