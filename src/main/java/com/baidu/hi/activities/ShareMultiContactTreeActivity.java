package com.baidu.hi.activities;

/**
 * Picks colleagues to share or forward to, from the organisation entrance of the employee
 * picker, opened on a department when one is given ("dept_id", "dept_name"). Picks and hands on
 * the pick like ShareMultiTargetNewSelectActivity.
 */
public class ShareMultiContactTreeActivity extends ShareMultiTargetNewSelectActivity {

    @Override
    protected String getScreenTitle() {
        String dept = getIntent().getStringExtra("dept_name");
        return dept != null ? dept : super.getScreenTitle();
    }
}
