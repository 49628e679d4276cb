/*
 * Lists the apps of the group whose id arrives as the chat_intent_chatId extra. initParam asks
 * GroupAppManager to sync, then at once builds the list from whatever getGroupApps returns.
 * prepareGroupApps drops the topic app and any app that is not an enabled default entry with a
 * frame URL, and it toggles between the RecyclerView and the empty view. The same rebuild runs
 * again whenever an AppDetailChangeEvent is delivered to the subscriber method.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.group.app.GroupAppAdapter;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.group.otto.AppDetailChangeEvent;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupAppListActivity extends BaseActivity {
	private static final String TAG = "GroupAppListActivity";

	private ConstraintLayout emptyView;

	private RecyclerView groupAppList;
	private long gid;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_app_list;
	}

	@Override
	protected void initView(Context context) {
		emptyView = findViewById(R.id.empty_list_view);
		groupAppList = findViewById(R.id.group_app_list);
	}

	@Override
	protected void initParam(Context context) {
		gid = getIntent().getLongExtra("chat_intent_chatId", 0);
		// The read in prepareGroupApps does not wait for this sync.
		GroupAppManager.getInstance().syncGroupApps(gid, true);
		prepareGroupApps();
	}

	@Override
	protected Handler initHandler() {
		return null;
	}

	@Override
	protected void initListener(Context context) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	void prepareGroupApps() {
		Map<Integer, GroupApp> groupAppItems = GroupAppManager.getInstance().getGroupApps(gid);
		// Working on a ConcurrentHashMap copy lets entries be removed while iterating entrySet
		// without a ConcurrentModificationException, and the manager's own map is left unchanged.
		ConcurrentHashMap<Integer, GroupApp> tempGroupAppItems = new ConcurrentHashMap<>(groupAppItems);
		for (Map.Entry<Integer, GroupApp> entry : tempGroupAppItems.entrySet()) {
			if (entry.getKey() == Constant.GROUP_TOPIC_APP_ID) {
				tempGroupAppItems.remove(entry.getKey());
			}
		}
		LogUtil.i(TAG, "initGroupApps:: groupAppItems->" + tempGroupAppItems);
		if (!tempGroupAppItems.isEmpty()) {
			emptyView.setVisibility(View.GONE);
			groupAppList.setVisibility(View.VISIBLE);
			LinearLayoutManager layoutManager = new LinearLayoutManager(GroupAppListActivity.this);
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			groupAppList.setLayoutManager(layoutManager);
			groupAppList.setHasFixedSize(true);
			List<GroupApp> groupAppList2 = new ArrayList<>();
			// An app is kept only if its frame URL is non-empty, default_entry is 1 and status is
			// 1. Example: a single app with status 0 leaves the list empty, so the empty view is
			// shown. The order follows the map's iteration order, which ConcurrentHashMap does not
			// define.
			for (GroupApp groupApp : tempGroupAppItems.values()) {
				if (groupApp.getGroup_frame_url() != null && groupApp.getGroup_frame_url().length() > 0 && groupApp
						.getDefault_entry() == 1 && groupApp.getStatus() == 1) {
					groupAppList2.add(groupApp);
				}
			}
			if (groupAppList2.size() > 0) {
				GroupAppAdapter groupAppAdapter = new GroupAppAdapter(GroupAppListActivity.this, groupAppList2);
				groupAppList.setAdapter(groupAppAdapter);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				groupAppList.setVisibility(View.GONE);
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
			groupAppList.setVisibility(View.GONE);
		}
	}

	@Subscribe
	public void onAppDetailChangeEvent(final AppDetailChangeEvent event) {
		// Rebuilds the layout manager, filtering and adapter from the manager's current data.
		prepareGroupApps();
	}
}
