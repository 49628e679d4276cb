/*
 * Shows one call-record detail screen: an avatar grid of participants, a list of the single calls,
 * and call, chat and add-contact tabs. A RecordDetailPresenter created in onCreate does the
 * loading and the actions, and the tabs only forward taps to it. The public update and enter
 * methods are the view-side entry points that refresh or leave the screen. The record is
 * identified by three strings that createEnterIntent packs into the Intent and loadData reads back
 * under the same keys.
 */
package com.baidu.hi.voice.record.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.record.list.RecordEntry;
import com.baidu.hi.widget.NaviBar;

import java.util.List;

public class VoipRecordDetailActivity extends BaseActivity {

    private NaviBar mNaviBar;
    private RecyclerView mVoipMemberGridFlatView;

    RecordDetailPresenter mPresenter;

    private RecordDetailAdapter mAdapter;

    /**
     * The three extra keys here must match those read in loadData.
     */
    public static Intent createEnterIntent(final Context context, final RecordEntry data) {
        Intent intent = new Intent(context, VoipRecordDetailActivity.class);
        intent.putExtra("member_string", data.getRecord().getImidMemberString());
        intent.putExtra("member_phone", data.getRecord().getPhoneMemberString());
        intent.putExtra("member_roomId", data.getRecord().getRoomIdString());
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // initHandler returns mPresenter.getHandler(), so the presenter is built before
        // super.onCreate in case base-class setup asks for the handler.
        mPresenter = new RecordDetailPresenter(this);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, once base-class setup has finished.
        loadData();
    }

    public void loadData() {
        mPresenter.loadRecords(getIntent().getStringExtra("member_string"),
                    getIntent().getStringExtra("member_phone"), getIntent().getStringExtra("member_roomId"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voip_record_detail;
    }

    @Override
    protected void initView(final Context context) {
        mNaviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mNaviBar.setTitle(getString(R.string.void_record_detail_title));
        mNaviBar.setForwardVisibility(View.GONE);
        mVoipMemberGridFlatView = (RecyclerView) findViewById(R.id.member_avatars);
        // Participant avatars are laid out five per row.
        mVoipMemberGridFlatView.setLayoutManager(new GridLayoutManager(this, 5));
        initList();
        findViewById(R.id.layout_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.startCall();
            }
        });
        findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mPresenter.startChat();
            }
        });
        // Initial visibility follows only the Hi Phone feature flag; updateAddHiPhoneContactTab
        // later also requires canAdd.
        if (!EappManager.getInstance().isHiPhoneEnabled()) {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.layout_add_hi_phone_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mPresenter.addHiPhoneContact();
            }
        });
    }

    @Override
    protected void initParam(final Context context) {

    }

    @Override
    protected Handler initHandler() {
        return mPresenter.getHandler();
    }

    @Override
    protected void initListener(final Context context) {

    }

    private void initList() {
        final RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The listener has no methods, so rows raise no callbacks here.
        mAdapter = new RecordDetailAdapter(new RecordDetailAdapter.RecordActionListener() {

        });
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter before the base class tears down.
        mPresenter.release();
        super.onDestroy();
    }

    public void onLoadData(final List<RecordDetailItem> lists) {
        mAdapter.setItems(lists);
    }

    public void updateHeadPanel(final List<RecordDetailItem> lists, final List<MeetingEntity> meetingEntities) {
        // Only the first item drives the head panel; an empty list leaves the title and grid
        // unchanged.
        if (lists.size() > 0) {
            RecordDetailItem item = lists.get(0);
            List<Member> members;
            // A multi-party call shows every member and puts the member count in the title; a
            // two-party call shows only the peers and leaves the title unchanged.
            if (item.isMultiCall()) {
                members = item.getMembers();
                mNaviBar.setTitle(getString(R.string.void_record_detail_title_with_number, members.size()));
            } else {
                members = item.getPeerMembers();
            }
            // A new grid adapter is set on each call rather than updating the old one, so it shows
            // exactly these members and meetings.
            mVoipMemberGridFlatView.setAdapter(new AvatarGridAdapter(this, members, meetingEntities));
        }
    }

    public void updateChatTab(boolean showChatTab) {
        if (showChatTab) {
            findViewById(R.id.layout_chat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_chat).setVisibility(View.GONE);
        }
    }

    public void updateAddHiPhoneContactTab(boolean canAdd) {
        if (canAdd && EappManager.getInstance().isHiPhoneEnabled()) {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.GONE);
        }
    }

    public void showTopicCreateFailed() {
        Toast.makeText(this, R.string.topic_create_fail, Toast.LENGTH_SHORT).show();
    }

    public void enterTopicAio(final long gid, final int chatType) {
        IntentUtil.startActivity(this, Chat.class, "chatUserImid", gid, "chat_intent_type", chatType);
        closeAllRecordPage();
    }

    public void enterDoubleAIO(final long imId) {
        IntentUtil.startActivity(this, Chat.class, "chatUserImid", imId, "chat_from", "voip_record_detail");
        closeAllRecordPage();
    }

    /**
     * Returns RESULT_OK to the caller if it started this screen for a result, then finishes, so
     * going back from the chat skips this page.
     */
    private void closeAllRecordPage() {
        setResult(RESULT_OK);
        finish();
    }
}
