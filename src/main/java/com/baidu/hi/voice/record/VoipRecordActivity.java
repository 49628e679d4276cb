package com.baidu.hi.voice.record;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.voice.record.list.RecordListFragment;

/**
 * The call history screen.
 */
public class VoipRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new RecordListFragment()).commit();
        }
    }
}
