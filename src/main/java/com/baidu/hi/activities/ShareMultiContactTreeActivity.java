package com.baidu.hi.activities;

import android.os.Bundle;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.Contact2;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Picks colleagues to share or forward to, from the organisation entrance of the employee
 * picker, opened on a department when one is given ("dept_id", "dept_name"): its employees, else
 * the friends. Picks and hands on the pick like ShareMultiTargetNewSelectActivity.
 */
public class ShareMultiContactTreeActivity extends ShareMultiTargetNewSelectActivity {

    private boolean waiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The department's employees not known yet are fetched, then listed afresh.
        if (savedInstanceState == null && getIntent().hasExtra("dept_id") && listPeople().isEmpty()) {
            waiting = true;
            HiApplication.getEventBus().register(this);
            AppNotifyLogic.getInstance().requestDeptEmployees(1, 1, 500, 0, getIntent().getLongExtra("dept_id", 0),
                    AccountManager.getInstance().getCorpId());
        }
    }

    @Subscribe
    public void onDeptEmployees(GetTreeDeptEmployeeEvent event) {
        if (event.getDeptId() == getIntent().getLongExtra("dept_id", 0)) {
            waiting = false;
            HiApplication.getEventBus().unregister(this);
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        if (waiting) {
            HiApplication.getEventBus().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected List<Contact2> listPeople() {
        if (!getIntent().hasExtra("dept_id")) {
            return super.listPeople();
        }
        return AppNotifyLogic.getInstance().getDeptEmployees(getIntent().getLongExtra("dept_id", 0),
                AccountManager.getInstance().getCorpId());
    }

    @Override
    protected String getScreenTitle() {
        String dept = getIntent().getStringExtra("dept_name");
        return dept != null ? dept : super.getScreenTitle();
    }
}
