/*
 * Shows a mail's From, To and Cc addresses as one list. onCreate first finds the views, then reads
 * three string arrays from the intent extras. It then starts a background task that parses each
 * entry into a MemberInfo and fills mMemberList in From, To, Cc order, tagging each entry with
 * type 0, 1 or 2. When the task finishes on the main thread, it sets a MemberAdapter over that
 * same list, and the adapter draws section headers from that order and those tags. The back button
 * and a right fling both close the screen.
 */
package com.baidu.hi.email.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.email.R;
import com.baidu.hi.email.ui.adapter.MemberAdapter;
import com.baidu.hi.mail.eas.providers.Address;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 功能描述: 邮件内成员界面
 */
public class EmailMemberDetailActivity extends BaseActivity {

    static final String TAG = EmailMemberDetailActivity.class.getSimpleName();
    /**
     * Raw address strings from the intent. Each array stays null when its extra or the whole
     * extras bundle is absent, and renderMemberList treats null as empty.
     */
    private String []mFrom, mTo, mCc;

    private ListView mListView;
    private Button mBackBtn;

    /**
     * Cleared and refilled on a worker thread by fillAddressLists, then handed to the adapter as
     * the same object rather than a copy.
     */
    private final ArrayList<MemberInfo> mMemberList = new ArrayList<>();

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.member_title_layout);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found first, because initListener uses mBackBtn and the load task started
        // from initParam later uses mListView.
        initView();
        initParam();
        initListener();
    }

    private void initView() {

        mBackBtn = (Button) findViewById(R.id.back_btn);
        final TextView mTitle = (TextView) findViewById(R.id.title_text);
        if (mTitle != null) {
            mTitle.setText(R.string.member_detail);
            mTitle.setVisibility(View.VISIBLE);
        }
        mListView =(ListView) findViewById(R.id.member_list);
    }

    @Override
    protected void initView(final Context activity) {

    }

    private void initParam() {

        final Bundle data = getIntent().getExtras();
        if (data != null) {
            mFrom = data.getStringArray("from");
            mTo = data.getStringArray("to");
            mCc = data.getStringArray("cc");
        }
        initMemberData();
    }

    @Override
    protected void initParam(final Context activity) {

    }

    private void initListener() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(TAG, "NotifyMail::Click back");
                EmailMemberDetailActivity.this.finish();
            }
        });
    }

    @Override
    protected void initListener(final Context activity) {

    }

    /**
     * Runs on the background thread. The fixed call order puts From entries first, then To, then
     * Cc, which lets the adapter show one header per group. Returns the row count: for example,
     * one sender and two To addresses that both parse give 3.
     */
    int fillAddressLists() {
        mMemberList.clear();
        renderMemberList(mMemberList, mFrom,0);  // FROM
        renderMemberList(mMemberList, mTo,1);  // TO
        renderMemberList(mMemberList, mCc,2);  // CC
        return mMemberList.size();

    }
    void setData2List(int memberSize){
        LogUtil.d(TAG, "NotifyMail::Member size is " + memberSize);
        // With zero members no adapter is set, so the list stays blank and only an error is
        // logged.
        if(memberSize > 0 ) {
            final MemberAdapter mMemberAdapter = new MemberAdapter(this, mMemberList);
            mListView.setAdapter(mMemberAdapter);
        } else {
            Log.e(TAG, "NotifyMail::Member size is Zero!");
        }
    }

    /**
     * Holds the activity only weakly, so a pending task does not keep a closed screen alive. Both
     * the fill step and the display step skip their work when the activity is gone or finishing.
     */
    private static class MemberLoadTask extends AsyncTask<String, Integer, Integer> {
        private final WeakReference<EmailMemberDetailActivity> activityRef;

        MemberLoadTask(final EmailMemberDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(final String... params) {

            return loadMembers(params);
        }

        @Override
        protected void onPostExecute(final Integer userData) {
            showMembers(userData);
        }

        protected Integer loadMembers(final String... params) {

            EmailMemberDetailActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                return activity.fillAddressLists();

            } else {
                // Null marks that the activity was already gone or finishing, so no list was
                // filled.
                return null;
            }
        }

        protected void showMembers(final Integer memberSize) {

            EmailMemberDetailActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.setData2List(memberSize);
            }
        }

    }

    private void initMemberData() {
        AsyncTask<String, Integer, Integer> mLoadTask= new MemberLoadTask(this);
        if (mLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(mLoadTask);
        }
    }

    private void executeAsyncTask(AsyncTask<String, Integer, Integer> task) {
        // 使用可并行执行的线程池
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Null or empty arrays add nothing. Entries for which Address.getEmailAddress returns null are
     * dropped, so the list can hold fewer rows than there were input strings.
     */
    private void renderMemberList(final ArrayList<MemberInfo> memberList, final String addressList[], final int type) {

        if(addressList==null || addressList.length==0){return;}
        LogUtil.d(TAG, "NotifyMail::Member " + type + " size is " + addressList.length);
        for (String anAddressList : addressList) {
            final Address emailAddress = Address.getEmailAddress(anAddressList);
            if (emailAddress != null) {
                final String name = emailAddress.getName();
                final String address = emailAddress.getAddress();
                // The type argument is the group code (0 From, 1 To, 2 Cc) that the adapter maps
                // to a header label.
                memberList.add(new MemberInfo(name, address, type));

            }

        }
    }

    /**
     * One list row: the name and address parsed from one entry, plus its group code. The fields
     * are final, so a row cannot change after it is built.
     */
    public static class MemberInfo {

        public final String name;
        public final String address;
        public final int type;

        MemberInfo(final String addressName, final String mailAddress, final int memberType) {

            name = addressName;
            address = mailAddress;
            type = memberType;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hi_member_detail;
    }

    @Override
    protected void checkFling(int direction) {
        // Only a rightward fling closes the screen. Other directions are ignored here.
        if ( direction == FLING_RIGHT){
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess( event);
    }
}
