/*
 * Lists the followed public accounts, sectioned by sort key, through an event bus round trip. Each
 * onResume reads and annotates the accounts on a TaskExecutor thread and posts a
 * GetPublicAccountsEvent. The subscribed handler then puts them into the adapter. The activity
 * stays registered from onCreate to onDestroy, so it also takes such events posted elsewhere.
 */
package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.adapter.SectionedPublicAccountAdapter;
import com.baidu.hi.eapp.event.GetPublicAccountsEvent;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.TaskExecutor;
import com.squareup.otto.Subscribe;

/**
 * The public accounts the user follows, by their sort keys, read again each time the screen shows
 * (GetPublicAccountsEvent); a tap opens the account's page.
 */
public class PublicAccountActivity extends BaseActivity {

    private SectionedPublicAccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Starts with null data until the first event arrives.
        adapter = new SectionedPublicAccountAdapter(this, null);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PublicAccountActivity.this, PublicAccountDetail.class);
                // The account for the tapped row is passed as the "account" extra.
                intent.putExtra("account", (PublicAccount) adapter.getItem(position));
                startActivity(intent);
            }
        });
        setContentView(list);
        // Registration has to come before the first post from onResume, and it does, since
        // onCreate runs first.
        HiApplication.getEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PublicAccountLogic logic = PublicAccountLogic.getInstance();
                GetPublicAccountsEvent event = new GetPublicAccountsEvent();
                event.setPublicAccounts(logic.annotateSortKeys(logic.getFollowedAccounts(), null));
                HiApplication.getEventBus().post(event);
            }
        });
    }

    @Subscribe
    public void onGetPublicAccountsEvent(GetPublicAccountsEvent event) {
        // Replaces the whole list each time, so repeated resumes do not add rows.
        adapter.setData(event.getPublicAccounts());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        super.onDestroy();
    }
}
