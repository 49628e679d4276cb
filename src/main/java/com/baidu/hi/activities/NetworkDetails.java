/*
 * Explains a network problem, with the text picked by the "type" extra, and offers a button to the
 * system wireless settings.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 * 网络异常提示条点开的说明: "bad_" 连接不稳, "no_" 没有网络; 可以去系统的网络设置.
 */
public class NetworkDetails extends BaseActivity {

    @Override
    protected void initView(Context context) {
        // Only "no_" selects the no-network text. "bad_", any other value or a missing extra shows
        // the bad-network text.
        boolean noNetwork = "no_".equals(getIntent().getStringExtra("type"));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // These are raw pixels, not scaled by screen density.
        root.setPadding(32, 32, 32, 32);
        TextView text = new TextView(context);
        text.setText(noNetwork ? R.string.alert_no_network_and_check : R.string.alert_bad_network_and_check);
        root.addView(text);
        Button settings = new Button(context);
        settings.setText(R.string.network_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only opens the settings; nothing on this screen reacts when the
                // network changes.
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        root.addView(settings);
        setContentView(root);
    }
}
