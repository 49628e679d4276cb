/*
 * Shows the call history screen. It sets the layout, wires a button that starts a new multi-party
 * call, and adds two fragments: the bar of ongoing conferences and the list of records.
 */
package com.baidu.hi.voice.record;

import android.os.Bundle;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.record.list.RecordListFragment;
import com.baidu.hi.voice.record.notification.VoipBarFragment;

/**
 * The call history screen (activity_voip_record): its title bar, a new call, the bar of the conferences still going on, the records.
 */
public class VoipRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_record);
        findViewById(R.id.voip_new_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is passed along as the context for starting the call.
                InCallPresenter.getInstance().startNewMultiCall(VoipRecordActivity.this);
            }
        });
        // The fragments are added only on first creation. After a recreation the fragment manager
        // restores them from saved state, so adding them again would put a second copy in each
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.voip_record_bar, new VoipBarFragment())
                    .add(R.id.voip_record_list, new RecordListFragment()).commit();
        }
    }
}
