package com.baidu.hi.voice.record;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.record.list.RecordListFragment;
import com.baidu.hi.voice.record.notification.VoipBarFragment;

/**
 * The call history screen: a new call, the bar of the conferences still going on, the records.
 */
public class VoipRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button newCall = new Button(this);
        newCall.setId(R.id.voip_new_call);
        newCall.setText(R.string.voip_new_call);
        newCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InCallPresenter.getInstance().startNewMultiCall(VoipRecordActivity.this);
            }
        });
        root.addView(newCall);
        FrameLayout bar = new FrameLayout(this);
        bar.setId(View.generateViewId());
        root.addView(bar);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(bar.getId(), new VoipBarFragment())
                    .add(container.getId(), new RecordListFragment()).commit();
        }
    }
}
