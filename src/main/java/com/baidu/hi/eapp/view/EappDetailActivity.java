/*
 * Shows the app that ActiveEappManager holds as current, in a layout built in code: the app's
 * name, its description and a button that opens it through EappConfig. With no current app, the
 * screen closes at once.
 */
package com.baidu.hi.eapp.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;

/** The app being looked at (ActiveEappManager's current app): its name and description, and a way in. */
public class EappDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EappEntity app = ActiveEappManager.getInstance().getCurrentEapp();
        // Every step below reads the app, so the screen finishes and returns before building
        // anything.
        if (app == null) {
            finish();
            return;
        }
        setTitle(app.getName());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView name = new TextView(this);
        name.setText(app.getName());
        TextView description = new TextView(this);
        description.setText(app.getDescription());
        Button open = new Button(this);
        open.setText(R.string.fshare_button_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openEapp uses the app's web URL when it has one, else loads the app by agent id
                // first.
                EappConfig.getInstance().openEapp(EappDetailActivity.this, app);
            }
        });
        layout.addView(name);
        layout.addView(description);
        layout.addView(open);
        setContentView(layout);
    }
}
