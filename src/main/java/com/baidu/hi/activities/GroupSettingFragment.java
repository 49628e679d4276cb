/*
 * Shows the user's valid groups in a list and lets the user pick a message scheme for one group
 * from a single-choice dialog. Data reaches the list through DataLoader: loadData fills the groups
 * field and loadFinish hands it to the adapter. The adapter is built in onViewCreated, and a load
 * starts right after. Group avatars arrive through onImageResponse and are placed into the row
 * tagged with the group id. A handler registered with UIEvent from onCreate to onDestroy shows a
 * toast for message 66047 and reloads the list for message 4113.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupAdapter;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.entity.Group;
import com.baidu.hi.image.BitmapCache;
import com.baidu.hi.imageloader.ImageResult;
import com.baidu.hi.imageloader.callback.ImageResponse;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.ui.BaseFragment;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GroupSettingFragment extends BaseFragment implements ImageResponse, AssistantSettingListener {
    /**
     * Created once per fragment instance; the same object is passed to UIEvent on register and
     * unregister, so both calls refer to one handler.
     */
    private final Handler handler = new GroupSettingHandler(this);
    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep a destroyed
     * fragment reachable; once it is collected, messages are dropped.
     */
    private static class GroupSettingHandler extends Handler {
        private final WeakReference<GroupSettingFragment> activityRef;
        GroupSettingHandler(final GroupSettingFragment activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            GroupSettingFragment activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the handler's thread for each event sent through UIEvent while the fragment is
     * registered; codes other than the two below are ignored.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 66047:
                ToastUtil.showToast(R.string.group_scheme_setting_success);
                break;

            // Reloads only when the adapter exists, that is after onViewCreated; an event that
            // arrives before the view is built starts no load.
            case 4113:
                if (adapter != null) {
                    DataLoader.getInstance().load(getActivity(), LOAD_GROUP, this);
                }
                break;

            default:
                break;
        }
    }

    private Handler getHandler() {
        return handler;
    }

    ListView groupList = null;
    private GroupAdapter adapter;
    /**
     * Loader id passed to DataLoader; loadData and loadFinish act only when the id they receive
     * matches it.
     */
    private static final int LOAD_GROUP = 0x1001;
    private View emptyView = null;
    private List<Group> groups;

    private GroupAdapter createAdapter(Context context) {
        // The adapter starts with an empty list, and rows fill in when loadFinish calls
        // updateList; member-change clicks in a row reach groupSettingListener.
        return new GroupAdapter.SchemeGroupAdapter(context, groupList, new ArrayList<>(), groupSettingListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without it the handler would stay registered
        // after the fragment is gone.
        UIEvent.getInstance().registerHandler(getHandler());
    }

    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent, so the root view gets no layout params from the container; the
        // lint warning for this is suppressed above.
        return inflater.inflate(R.layout.fragment_setting_group, null, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        groupList = (ListView) view.findViewById(R.id.group_setting_list);
        emptyView = view.findViewById(R.id.empty);
        // initParam must run first: it creates the adapter, and loadFinish drops the result while
        // the adapter is null.
        initParam(getActivity());
        initListener(getActivity());
    }

    private void initParam(Context context) {
        adapter = createAdapter(context);
        groupList.setAdapter(adapter);
        groupList.setEmptyView(emptyView);
    }

    void initListener(Context context) {
        //主动获取
        DataLoader.getInstance().load(getActivity(), LOAD_GROUP, this);
    }

    @Override
    public void onImageResponse(final ImageResult response) {
        // Put a loaded group avatar into the row tagged with the group id
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only image type 4 with a successful result is used; other responses are ignored.
                if (response.isSuccess() && response.getRequest().imageType == 4) {
                    final long groupId = response.getRequest().targetId;
                    // findViewWithTag compares tags with equals, so the groupId long is boxed to a
                    // Long and matches only a row whose tag is a Long with the same value.
                    ImageView iv = (ImageView) groupList.findViewWithTag(groupId);
                    if (response.getBitmap() != null && iv != null) {
                        Bitmap bitmap = response.getBitmap();
                        iv.setImageBitmap(bitmap);
                        // The bitmap is cached under the request's image name only when a matching
                        // row was found.
                        BitmapCache.put(bitmap, response.getRequest().imageName);
                    }
                }
            }
        });
    }

    Dialog mSchmeDialog;
    /**
     * Every member-change callback opens the scheme dialog for that group, whatever the type
     * argument is.
     */
    private final GroupSetting.GroupSettingCallback groupSettingListener = new GroupSetting.GroupSettingCallback() {
        @Override
        public void onMemberChanged(long groupId, int type) {
            showSchemeDialog(groupId);
        }
    };


    @Override
    public void loadData(final int loaderId) {
        if (loaderId == LOAD_GROUP) {
            // Replaces the groups field with the current valid groups; loadFinish then passes the
            // same list on.
            groups = GroupLogic.getInstance().queryValidGroups();
        }
    }

    @Override
    public void loadFinish(final int loaderId) {
        if (loaderId == LOAD_GROUP) {
            if (groups != null && adapter != null) {
                // Skipped when the query gave null or the view has not been built yet.
                adapter.updateList(groups);
            }
        }
    }

    /**
     * Opens a single-choice dialog for the group's current scheme and, on a different pick, asks
     * GroupLogic to set the new one.
     */
    void showSchemeDialog(long groupId) {
        final Group group = GroupLogic.getInstance().getGroup(groupId);
        // Any dialog still open is closed first, even when this call returns early below.
        if (mSchmeDialog != null) {
            mSchmeDialog.dismiss();
        }
        // A group with id 0 or scheme 0 gets no dialog.
        if (group.id == 0 || group.scheme == 0) {
            return;
        }

        // Maps the stored scheme to the row checked in the dialog: 1 to row 0, 2 or 4 to row 1, 5
        // to row 2, 3 to row 3, and any other value to row 0.
        int index = 0;
        switch (group.scheme) {
            case 1:
                index = 0;
                break;
            case 2:
            case 4:
                index = 1;
                break;
            case 5:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            default:
                break;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shown only while the fragment is attached to an activity; the dialog is kept in
            // mSchmeDialog so the next call or a click can close it.
            mSchmeDialog = DialogManager.getInstance().showListDialog(getActivity(),
                    getString(R.string.msg_scheme_setting_title_general),
                    new SingleChoiceAdapter(activity, R.array.group_scheme_strs, index),
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The reverse mapping from clicked row to scheme: row 0 gives 1, row 1
                            // gives 4, row 2 gives 5, row 3 gives 3. For example, a group with
                            // scheme 2 opens with row 1 checked; clicking row 1 gives 4, which
                            // differs from 2, so a request is still sent.
                            int newScheme = 1;
                            switch (i) {
                                case 1:
                                    newScheme = 4;
                                    break;
                                case 2:
                                    newScheme = 5;
                                    break;
                                case 3:
                                    newScheme = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Picking the scheme the group already has only closes the dialog and
                            // sends no request.
                            if (group.scheme == newScheme) {
                                if (mSchmeDialog.isShowing()) {
                                    mSchmeDialog.dismiss();
                                }
                                return;
                            }
                            GroupLogic.getInstance().requestSetGroupScheme(group.id, group.type, newScheme);
                            if (mSchmeDialog.isShowing()) {
                                mSchmeDialog.dismiss();
                            }
                        }
                    },
                    null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops UIEvent from sending further events to this fragment's handler.
        UIEvent.getInstance().unregisterHandler(getHandler());
    }
}
