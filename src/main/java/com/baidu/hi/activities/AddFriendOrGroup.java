/*
 * Entry screen with three rows, each starting a separate activity: the search row opens AddFriend,
 * the group row opens AddGroupAdvanced and the public row opens AddPublicAccount. It keeps no
 * state, supplies no handler and closes on a rightward fling.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.KickOutUtil;

@Deprecated
public class AddFriendOrGroup extends BaseActivity {
    private RelativeLayout add_hi_rl;
    private RelativeLayout add_group_rl;
    private RelativeLayout add_public_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base class's onCreate, once per creation of this screen.
        KickOutUtil.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as handled without adding any items.
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_friend_or_group;
    }

    @Override
    protected void initView(Context context) {
        // Turns a search box layout into a plain row. The edit field is hidden and a label with
        // the friend-search hint takes its place, so tapping the row opens AddFriend instead of
        // typing here.
        add_hi_rl = (RelativeLayout) findViewById(R.id.search_box2);
        add_hi_rl.findViewById(R.id.search_edit).setVisibility(View.GONE);
        TextView tv = (TextView) add_hi_rl.findViewById(R.id.search_tv);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.hint_search_friend);
        add_group_rl = (RelativeLayout) findViewById(R.id.add_group_rl);
        add_public_rl = (RelativeLayout) findViewById(R.id.add_public_rl);
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected Handler initHandler() {
        // No handler is supplied, since nothing on this screen posts or handles messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        // Each row starts its own screen and leaves this one on the back stack.
        add_hi_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddFriend.class);
                startActivity(intent);
            }
        });
        add_group_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddGroupAdvanced.class);
                startActivity(intent);
            }
        });
        add_public_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddPublicAccount.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        return dispatchTouchProcess(evt);
    }

    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            // Only FLING_RIGHT closes the screen; other directions are ignored.
            case FLING_RIGHT:
                finish();
                break;
            default:
                break;
        }
    }
}
