/*
 * Shows a face-to-face waiting screen. The code passed in the intent is drawn one character per
 * box, and while a code is present a background timer asks FaceToFaceLogic for the members of the
 * temporary group every three seconds. Results and other events come back as messages to a weakly
 * held handler. Depending on the message, the handler refreshes the member grid, reveals the join
 * button once a group id and a type are reported, or shows a toast and closes the screen. The type
 * from the last member update is kept in a field and reused by the join button. Leaving the screen
 * stops the timer and, when a temporary group id is known, exits that group.
 */
package com.baidu.hi.activities;


import com.baidu.hi.utils.ScreenMetrics;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.F2FMembersAdapter;
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.logic.FaceToFaceLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *实时更新加入的成员
 *判断是加入群还是加入多人聊天
 */
public class FaceToFaceWaitActivity extends BaseActivity {
    private static final String TAG = "FaceToFaceWaitActivity";
    private Context context;
    private List<F2FMembersEntity> membersData;
    private F2FMembersAdapter mAdapter;
    private Timer timer;
    /**
     * Chat type from the latest member update. It stays null until an update carries a type, and
     * while it is blank the join button does nothing.
     */
    String type;
    /**
     * Temporary group id from the intent extra, 0 when the extra is absent. With 0 the polling
     * task only logs, and onDestroy skips exiting the group.
     */
    int tempGroupId;
    //Wait new members to join...
    private static final int SCHEDULE_PERIOD_TIME = 3000;

    /**
     * Runs on the Timer's own background thread, not the main thread. A TimerTask instance can be
     * scheduled only once, so this field serves a single timer run.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (tempGroupId > 0) {
                FaceToFaceLogic.getInstance().queryTempGroupMembers(tempGroupId);
            } else {
                LogUtil.d(TAG, "tempGroupId为空");
            }
        }
    };

    /**
     * Created along with the field initialisers, so it already exists when initHandler returns it.
     */
    private final Handler mHandler = new WeakActivityHandler(this);

    private NaviBar naviBar;
    private TextView waitFirstTips;
    private TextView[] tvCodes;
    private GridView membersGridView;
    private Button createGroup;
    private Button joinGroupOrTopic;
    private LinearLayout btCreateroot;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_to_face_wait;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // The loop in initParam indexes these boxes by character position, so the code can have at
        // most four characters. For example, "5831" puts 5, 8, 3 and 1 into boxes one to four.
        tvCodes = new TextView[] {
                (TextView) findViewById(R.id.tv_show_code1),
                (TextView) findViewById(R.id.tv_show_code2),
                (TextView) findViewById(R.id.tv_show_code3),
                (TextView) findViewById(R.id.tv_show_code4),
        };

        membersGridView = (GridView) findViewById(R.id.wait_join_member_gridview);
        waitFirstTips = (TextView) findViewById(R.id.wait_join_first_tips);

        btCreateroot = (LinearLayout) findViewById(R.id.bt_create_group_root);
        createGroup = (Button) findViewById(R.id.bt_create_group);
        joinGroupOrTopic = (Button) findViewById(R.id.bt_join_group);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initParam(Context context) {
        // Uses membersGridView set in initView, so initView must have run first. A new Timer is
        // made here, and cancelTimerTask later stops it for good.
        timer = new Timer();
        membersData = new ArrayList<>();
        if (mAdapter == null) {
            mAdapter = new F2FMembersAdapter(context);
        }
        membersGridView.setAdapter(mAdapter);
        // Screens 480 pixels wide or narrower get four columns; wider screens keep the column
        // count unchanged.
        int px = ScreenMetrics.getInstance().getScreenWidth();
        if (px <= 480) {
            membersGridView.setNumColumns(4);
        }

        String code = getIntent().getStringExtra("code");
        tempGroupId = getIntent().getIntExtra("tmpGroupId", 0);
        // Polling starts only when a code was passed; with no code no member queries are made. The
        // first query runs at once (delay 0), then again every SCHEDULE_PERIOD_TIME milliseconds.
        if (StringUtils2.isNotEmpty(code)) {
            for (int i = 0; i < code.length(); i++) {
                if (tvCodes[i] != null) {
                    tvCodes[i].setVisibility(View.VISIBLE);
                    tvCodes[i].setText(String.valueOf(code.charAt(i)));
                }
            }
            timer.schedule(timerTask, 0, SCHEDULE_PERIOD_TIME);
        }

    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    void handleMessage(Message msg) {
        switch (msg.what) {
            // Member update: each time, the grid is replaced with the received list rather than
            // added to.
            case 16392:
                if (msg.getData() != null) {
                    Bundle bundle = msg.getData();
                    long groupId = bundle.getLong("groupId");
                    type = bundle.getString("type");
                    List<F2FMembersEntity> list = bundle.getParcelableArrayList("members");
                    membersData.clear();
                    membersData.addAll(list);
                    if (mAdapter == null) {
                        mAdapter = new F2FMembersAdapter(context);
                    }
                    mAdapter.setData(membersData);
                    mAdapter.notifyDataSetChanged();
                    // Once a positive group id and a non-blank type arrive, the waiting tip and
                    // the create row are hidden and the join button is shown. A later update never
                    // hides them again.
                    if (groupId > 0 && StringUtils2.isNotBlank(type)) {
                        waitFirstTips.setVisibility(View.GONE);
                        btCreateroot.setVisibility(View.GONE);
                        joinGroupOrTopic.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Toast, close the screen and stop polling.
            case 16419:
                ToastUtil.showToast(getString(R.string.face_to_face_create_expired));
                finish();
                cancelTimerTask();
                break;
            // These codes close the screen after stopping the polling timer, with no toast.
            case 4124:
            case 12354:
            case 12403:
            case 16401:
                cancelTimerTask();
                finish();
                break;
            // Closes without cancelling the timer here; onDestroy still cancels it.
            case 16393:
                finish();
                break;
            case 16402:
                ToastUtil.showToast(R.string.face_to_face_create_group_over_num);
                break;
            case 16403:
                ToastUtil.showToast(R.string.face_to_face_create_join_group_over_num);
                break;
            // arg1 chooses the toast, and any reply code other than 481 or 201 shows the generic
            // failure text. In every branch the screen then closes and polling stops.
            case 16404:
                int arg1 = msg.arg1;
                switch (arg1) {
                    case 481: // 已被拒收
                        ToastUtil.showToast(R.string.join_group_response_rejected);
                        break;
                    case 201: // 等待验证
                        ToastUtil.showToast(R.string.join_group_response_waitagree);
                        break;
                    default:
                        ToastUtil.showToast(getString(R.string.face_to_face_create_failed));
                }
                finish();
                cancelTimerTask();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Create always uses the fixed type "hchat". With no network the tap is silently ignored.
        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.isConnected()) {
                    FaceToFaceLogic.getInstance().createOrJoinGroup(tempGroupId, "hchat");
                }
            }
        });

        joinGroupOrTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins with the type remembered from the last member update, so at least one such
                // update must have arrived first.
                if (StringUtils2.isNotBlank(type) && NetworkUtil.isConnected()) {
                    FaceToFaceLogic.getInstance().createOrJoinGroup(tempGroupId, type);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops polling and leaves the temporary group, but only when a positive id was received.
        super.onDestroy();
        cancelTimerTask();
        if (tempGroupId > 0) {
            FaceToFaceLogic.getInstance().exitTempGroup(tempGroupId);
        }
    }

    /**
     * Called from several places, including handleMessage and onDestroy; Timer.cancel has no
     * further effect after the first call. The null check covers calls made before initParam has
     * created the timer.
     */
    void cancelTimerTask() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen in memory.
     * Messages arriving after the activity is collected are dropped.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<FaceToFaceWaitActivity> activityRef;

        WeakActivityHandler(FaceToFaceWaitActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FaceToFaceWaitActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
