package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.adapter.PublicAccountAdapter;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;

import java.util.List;

/** The public accounts the user follows; a tap opens the account's page. */
public class PublicAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        final List<PublicAccount> accounts = PublicAccountLogic.getInstance().getFollowedAccounts();
        list.setAdapter(new PublicAccountAdapter(this, accounts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PublicAccountActivity.this, PublicAccountDetail.class);
                intent.putExtra("account", accounts.get(position));
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
