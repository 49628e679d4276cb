/*
 * Hosts a contact list fragment built by FragmentFactory from the given layouts, with no header,
 * and opens FollowSettingActivity for the tapped contact, passing its imid as the user id.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactListAdapter;
import com.baidu.hi.entity.Contact2;

public class FollowUserListActivity extends BaseActivity implements ContactListAdapter.OnItemClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_follow_user_list;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {
        FragmentFactory followSettingFragmentFactory = FragmentFactory.newInstance(R.layout.fragment_follow_setting_user_list,
                R.layout.contact_recent_item2);
        followSettingFragmentFactory.setOnItemClickListener(this);
        followSettingFragmentFactory.setShowHeader(false);
        // replace removes any fragment already in the content container before adding this one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, followSettingFragmentFactory).commit();
    }

    @Override
    protected Handler initHandler() {
        // No handler: this screen handles no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    public void onItemClick(int pos, Contact2 contact, View view) {
        // Null contacts are ignored. Otherwise the contact's imid becomes KEY_USER_ID, which
        // FollowSettingActivity reads as the user whose lists it queries.
        if (contact != null) {
            Intent intent = new Intent(this, FollowSettingActivity.class);
            intent.putExtra(FollowSettingActivity.KEY_USER_ID, contact.getImid());
            startActivity(intent);
        }
    }

}
