/*
 * Shows the members of a multi-party voice call as a grid of avatar tiles with a connected/total
 * count, and turns taps on a tile into member actions. Member lists arrive through updateMembers,
 * which refreshGrid also calls with the current CallSession's members when a UIEvent message or a
 * mute change asks for it. sortMembers orders each list with the local user first, and
 * MemberAdapter draws each tile from the member's status. A tap builds a list of allowed actions,
 * then opens either a confirm dialog or a list dialog whose choice is passed to the CallPresenter.
 * The fragment registers on the event bus and UIEvent in onCreate and unregisters both in
 * onDestroy.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.call.CallPresenter;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.call.PresenterFactory;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConferenceFragment extends BaseCallCardFragment implements CallPresenter.PresenterView {

    /**
     * Current account, read once in onCreate; its avatar is used for the local user's tile.
     */
    UserInfo2 userInfo;
    /**
     * Tile for the local user, built in onCreate with status 4 and the account's imid. sortMembers
     * always puts this same object first, and the click handler compares by reference to ignore
     * taps on it.
     */
    ConferenceMember selfMember;
    GridView gridView;
    TextView memberCountView;
    /**
     * Created in onCreate before any view exists, so onCreateView can attach it to the grid.
     */
    MemberAdapter adapter;
    private TextView emptyView;
    private ConferenceHandler handler;
    /**
     * Last dialog opened by a tap; refreshes with done set and member timeouts close it through
     * dismissDialogSafely.
     */
    Dialog dialog;

    @Override
    public CallView getPresenter() {
        return asPresenterView();
    }

    @Override
    public PresenterFactory getPresenterFactory() {
        return createModel();
    }

    public CallPresenter.PresenterView asPresenterView() {
        return this;
    }

    /**
     * Each call builds a new CallPresenter. The casts of getCallPresenter() to CallPresenter rely
     * on this return type.
     */
    public CallPresenter createModel() {
        return new CallPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
        UIEvent.getInstance().unregisterHandler(handler);
    }

    @Subscribe
    public void updateEmpoyeeName(GetEmployeeEvent event) {
        if (event  == null ) {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MemberAdapter(getActivity());
        handler = new ConferenceHandler(this);
        HiApplication.getEventBus().register(this);
        UIEvent.getInstance().registerHandler(handler);
        // Must run before any updateMembers call, since sortMembers and the tile binding
        // dereference selfMember and userInfo.
        initSelfMember();
    }

    private void initSelfMember() {
        selfMember = new ConferenceMember();
        // Status 4 is the one sortMembers places as joined, so the local user counts toward the
        // connected total.
        selfMember.setStatus(4);
        userInfo = AccountManager.getInstance().getCurrentUser();
        selfMember.imid = userInfo.imid;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voice_conf_grid_view, container, false);
        gridView = (GridView) view.findViewById(R.id.gridview);
        memberCountView = (TextView) view.findViewById(R.id.incall_all_member_count);
        view.findViewById(R.id.btnAddConfMember).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InCallPresenter.getInstance().openCreateChat();
            }
        });
        gridView.setAdapter(adapter);
        // A transparent selector hides the default press highlight on tiles.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Without an active session no action is offered, only a toast.
                CallSession session = InCallPresenter.getInstance().getCall();
                if (session == null) {
                    ToastUtil.showToast(R.string.multi_conf_over);
                    return;
                }
                ConferenceMember item = (ConferenceMember) adapter.getItem(position);

                // Reference check against the local user's tile, which sortMembers places first;
                // tapping it does nothing.
                if (selfMember == item) {
                    return;
                }
                // getItem returns null for positions past the end of the list.
                if (item == null) {
                    return;
                }
                final List<String> options = new ArrayList<>();
                // The first option comes from the member's status: 1 allows cancelling the
                // invitation, 3, 6, 1000 and 10001 allow calling again, 4 allows mute or unmute
                // depending on isMuted, and any other status adds nothing.
                switch (item.getStatus()) {
                    case 1:
                        options.add(getString(R.string.action_cancel_call));
                        break;
                    case 3:
                    case 6:
                        options.add(getString(R.string.action_recall));
                        break;
                    case 4:
                        options.add(getString(item.isMuted() ? R.string.action_unmute : R.string.action_mute));
                        break;
                    case 1000:
                    case 10001:
                        options.add(getString(R.string.action_recall));
                        break;
                    default:
                        break;
                }
                // Kick-out is added, and mute or unmute kept, only when the session's remote
                // member has the local user's imid. Example: a status-4 unmuted member gives
                // [mute, kick out] and an options dialog; with another remote member the list
                // becomes empty and nothing opens.
                if (session.getRemoteMember() != null && session.getRemoteMember().imid == selfMember.imid) {
                    options.add(getString(R.string.action_kick_out));
                }  else {
                    options.remove(getString(R.string.action_mute));
                    options.remove(getString(R.string.action_unmute));
                }

                // A mute value of 2 removes mute and unmute whichever branch ran above.
                if (item.getMute() == 2) {
                    options.remove(getString(R.string.action_mute));
                    options.remove(getString(R.string.action_unmute));
                }

                // Cancelling is offered only for members listed in the session's joinedUids.
                if (!session.joinedUids.contains(item.imid)) {
                    options.remove(getString(R.string.action_cancel_call));
                }
                // One option goes straight to a confirm dialog, two or more to a list dialog, and
                // none shows nothing.
                if (!options.isEmpty()) {
                    if (options.size() == 1) {
                        showConfirmDialog(options.get(0), item);
                    } else {
                        showOptionsDialog(options, item);
                    }
                }
            }
        });
        emptyView = (TextView) view.findViewById(R.id.empty);
        gridView.setEmptyView(emptyView);
        return view;
    }

    /**
     * Shows the options as a list and maps the chosen label back to an action by string
     * comparison: recall calls A, cancel calls B, unmute C, mute D and kick-out E on the
     * CallPresenter. The casts rely on createModel returning a CallPresenter.
     */
    void showOptionsDialog(final List<String> options, final ConferenceMember member) {
        dialog = DialogManager.getInstance().showListDialog(getActivity(), null, options.toArray(new String[0]), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getString(R.string.action_recall).equals(options.get(position))) {
                    ((CallPresenter) getCallPresenter()).A(member);
                } else if (getString(R.string.action_cancel_call).equals(options.get(position))) { //取消邀请
                    ((CallPresenter) getCallPresenter()).B(member);
                } else if (getString(R.string.action_unmute).equals(options.get(position))) {
                    ((CallPresenter) getCallPresenter()).C(member);
                } else if (getString(R.string.action_mute).equals(options.get(position))) {
                    ((CallPresenter) getCallPresenter()).D(member);
                } else if (getString(R.string.action_kick_out).equals(options.get(position))) {
                    ((CallPresenter) getCallPresenter()).E(member);
                }
            }
        });
    }

    /**
     * Confirms a single action. Recall, cancel and kick-out each get a message and a tag that
     * rightLogic later switches on. Any other label leaves message null, and then no dialog opens.
     * The chosen label becomes the right button text, and the left button only closes the dialog.
     */
    void showConfirmDialog(String item, final ConferenceMember member) {
        final String title = null;
        final String message;
        String tag;
        if (getString(R.string.action_recall).equals(item)) {
            message = getString(R.string.action_recall_msg);
            tag = "add_member";
        } else if (getString(R.string.action_cancel_call).equals(item)) { //取消邀请
            message = getString(R.string.action_cancel_call_msg);
            tag = "cancel_add";
        } else if (getString(R.string.action_kick_out).equals(item)) { //将用户踢出多人通话
            message = getString(R.string.action_kick_out_msg);
            tag = "remove_member";
        } else {
            message = null;
            tag = null;
        }
        // The tag is copied into a final local so the anonymous callback can read it.
        final String finalTag = tag;
        if (message != null) {
            dialog = DialogManager.getInstance().showConfirmDialog(
                    title, message,
                    getString(R.string.cancel),
                    item, new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            // Only the three tags set above can reach here, so the final branch
                            // serves remove_member.
                            if ("add_member".equals(finalTag)) {
                                ((CallPresenter) getCallPresenter()).A(member);
                            } else if ("cancel_add".equals(finalTag)) { //取消邀请
                                ((CallPresenter) getCallPresenter()).B(member);
                            } else {
                                ((CallPresenter) getCallPresenter()).E(member);
                            }
                            return true;
                        }
                    }, false);
        }
    }

    /**
     * Dismisses only a dialog that is showing, and skips it when the activity behind the dialog's
     * context is finishing. The dialog's context is unwrapped one level with getBaseContext to
     * reach that activity; a base context that is not an Activity is dismissed without the check.
     */
    void dismissDialogSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Photo loading in ContactInfoCache is paused while the grid moves and resumed when it
        // stops. The redraw on idle binds the visible tiles again, so they request their photos
        // after the pause.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ContactInfoCache infoCache = InCallPresenter.getInstance().getQueryHelper();
                switch (scrollState) {
                    //SCROLL_STATE_FLING:   用户正在通过拖动云基于惯性的抛动。
                    //SCROLL_STATE_IDLE:    视图未在滚动。
                    //SCROLL_STATE_TOUCH_SCROLL:   用户当前正通过触摸使用以进行滚动。
                    case SCROLL_STATE_FLING:
                        infoCache.pause();
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        infoCache.pause();
                        break;
                    case SCROLL_STATE_IDLE:
                        infoCache.resume();
                        adapter.refreshView();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void setVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            // INVISIBLE keeps the fragment's space in the layout, unlike GONE.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void updateMembers(List<ConferenceMember> dialingMembers, final boolean done) {
        if (dialingMembers == null) {
            return;
        }

        if (dialingMembers.size() > 0 && dialingMembers.get(0).imid != selfMember.imid) {
            dialingMembers.add(0, selfMember);
        }
        // sortMembers reads the adapter's current list to carry reject reasons over, so it must
        // run before setMembers replaces that list.
        final List<ConferenceMember> members = sortMembers(dialingMembers);
        final int connectedCount = countConnectedMembers(members);

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Example: 2 members at status 4 out of 5 gives "2/5".
                    memberCountView.setText(connectedCount + "/" + members.size());

                    Context mContext = ConferenceFragment.this.getContext();
                    // sortMembers always includes selfMember, so the size is at least 1 and never
                    // yields zero columns. Below three members the grid uses one column per member
                    // with 83dp side padding, so 2 members give 2 columns; from three members on
                    // it uses 3 columns and 33dp padding.
                    if (members.size() < 3) {
                        gridView.setNumColumns(members.size());
                        if (mContext != null) {
                            gridView.setPadding(ToastUtil.dip2px(83), 0, ToastUtil.dip2px(83), 0);
                        }
                    } else {
                        gridView.setNumColumns(3);
                        if (mContext != null) {
                            gridView.setPadding(ToastUtil.dip2px(33), 0, ToastUtil.dip2px(33), 0);
                        }
                    }

                    adapter.setMembers(members);
                    adapter.notifyDataSetChanged();
                    // With done set, any action dialog opened earlier is closed.
                    if (done) {
                        dismissDialogSafely(dialog);
                    }
                }
            });
    }

    @Override
    public void showOnlySelfHint() {
        LogUtil.voip("ConferenceFragment", "setOnlySelfHint");
        emptyView.setText(getResources().getString(R.string.voice_outgoing_call_waiting_join_multi));
    }

    @Override
    public void setMemberTimeout(final long curImid) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<ConferenceMember> members = adapter.members;
                    for (ConferenceMember member : members) {
                        if (member.imid == curImid) {
                            if (member.getStatus() == 1) {
                                member.setStatus(10001);
                            } else if (member.getStatus() == 100) {
                                member.setStatus(10001);
                            } else if (member.getStatus() == 2) {
                                member.setStatus(10001);
                            }
                        }
                    }
                    // The adapter's own list is re-sorted; each member keeps its reject reason,
                    // because it is matched with itself.
                    adapter.setMembers(sortMembers(members));
                    adapter.notifyDataSetChanged();
                    dismissDialogSafely(dialog);
                }
            });
    }

    @Override
    public void refreshMembers() {
        refreshGrid(false);
    }

    @Override
    public void setMute(@ConferenceMember.MuteType int mute) {
        if (selfMember != null) {
            selfMember.setMute(mute);
            refreshGrid(true);
        }
    }

    @Override
    public void showMuteWarning(CallSession session) {
        // Speaks a notice only when the local user's mute value is 1.
        if (selfMember.getMute() == 1) {
            VoiceUtils.speakResource(R.string.manage_mute);
        }
    }

    private int countConnectedMembers(List<ConferenceMember> dialingMembersClone) {
        // Counts the members at status 4; in updateMembers this count is the first number of the
        // "x/y" text.
        int result = 0;
        for (ConferenceMember member : dialingMembersClone) {
            if (member.getStatus() == 4) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Orders members for display and drops duplicates by imid, with the first placement winning.
     * Order: selfMember, then status 4 (transfer inviters included), then status 1 members whose
     * getState is neither 1 nor 2, then statuses 3, 6, 100 and 2, then all remaining members in
     * input order. A transfer_inviter member appears only through the status-4 step. Example:
     * A(4), B(1, state 0), C(3), D(1, state 2), E(4, transfer_inviter), F(3, transfer_inviter)
     * give self, A, E, B, C, D.
     */
    List<ConferenceMember> sortMembers(List<ConferenceMember> dialingMembers) {
        List<ConferenceMember> dialingMembersClone = new ArrayList<>();
        // Marks imids already placed. Every value stored is true, so a missing key means not yet
        // placed.
        LongSparseArray<Boolean> memberHashMap = new LongSparseArray<>();
        //1. self
        dialingMembersClone.add(selfMember);
        memberHashMap.put(selfMember.imid, true);
        //2.joined member
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 4);
        //3.ringing member
        addRingingMembers(dialingMembers, dialingMembersClone, memberHashMap);
        //4. remaining states in a fixed order
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 1);
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 3);
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 6);
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 100);
        addMembersByState(dialingMembers, dialingMembersClone, memberHashMap, 2);
        // Collects statuses not listed above and status 1 members that the ringing step left out.
        for (ConferenceMember member : dialingMembers) {
            if ((member.inviteRole != null && member.inviteRole.equals("transfer_inviter"))) {
            } else if (memberHashMap.get(member.imid) == null || !memberHashMap.get(member.imid)) {
                dialingMembersClone.add(member);
                memberHashMap.put(member.imid, true);
            }
        }

        // keep the reject reason already known for each member
        for (ConferenceMember newMember : dialingMembersClone) {
            // Runs before setMembers, so adapter.members is still the previous list. A member with
            // no match keeps its own reason, and when old imids repeat, the last match wins.
            for (ConferenceMember oldMember : adapter.members) {
                if (newMember.imid == oldMember.imid) {
                    newMember.setRejectReason(oldMember.getRejectReason());
                }
            }
        }
        return dialingMembersClone;
    }

    //按照一定的状态排序
    private void addMembersByState(final List<ConferenceMember> dialingMembers, final List<ConferenceMember> ordered, final LongSparseArray<Boolean> memberHashMap, final int state) {
        // Appends, in input order, members whose status equals state and whose imid is not yet
        // placed. For any state other than 4, transfer inviters are skipped.
        for (ConferenceMember member : dialingMembers) {
            if (member.getStatus() != state || state == 1) {
                continue;
            }
            if (memberHashMap.get(member.imid) == null || !memberHashMap.get(member.imid)) {

                if (state == 4) {
                    // joined members are added even if they are transfer inviters
                } else {
                    if (member.inviteRole != null && member.inviteRole.equals("transfer_inviter")) {
                        continue;
                    }
                }
                ordered.add(member);
                memberHashMap.put(member.imid, true);
            }
        }
    }

    private void addRingingMembers(final List<ConferenceMember> dialingMembers, final List<ConferenceMember> ordered, final LongSparseArray<Boolean> memberHashMap) {
        // Appends unplaced status 1 members in input order. It leaves out those whose getState is
        // 1 or 2, which the final loop of sortMembers adds later, and transfer inviters, which are
        // not added at all.
        for (ConferenceMember member : dialingMembers) {
            if (member.getStatus() != 1) {
                continue;
            }

            if (memberHashMap.get(member.imid) == null || !memberHashMap.get(member.imid)) {
                if (member.getState() == 1 || member.getState() == 2) {
                    continue;
                }
                if (member.inviteRole != null && member.inviteRole.equals("transfer_inviter")) { //是接代的被代者
                    continue;
                }

                ordered.add(member);
                memberHashMap.put(member.imid, true);
            }
        }
    }

    //GridView中的表项
    private class MemberAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by setMembers; setMemberTimeout and sortMembers read it directly.
         */
        List<ConferenceMember> members;
        /**
         * Context passed in from onCreate, used to inflate tiles.
         */
        private final Context mContext;

        MemberAdapter(Context context) {
            this.members = new ArrayList<>();
            this.mContext = context;
        }

        void setMembers(List<ConferenceMember> members) {
            // Keeps the given list itself, so later changes to it show on the next redraw.
            this.members = members;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end instead of throwing; getView and the click handler check
            // for it.
            return position < members.size() ? members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change whenever the list is re-sorted.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ConferenceMember member = (ConferenceMember) getItem(position);

            GridItemHolder holder;
            final View tmp;
            // A tile is inflated only when no recycled view is given. Its views are cached in a
            // GridItemHolder on the tag, and both animations start once here, so recycled tiles
            // keep animating.
            if (convertView == null) {
                holder = new GridItemHolder();
                tmp = LayoutInflater.from(mContext).inflate(R.layout.voice_conf_grid_view_item, null);
                holder.header = (SimpleDraweeView) tmp.findViewById(R.id.header);
                holder.addingStatusIcon = (ImageView) tmp.findViewById(R.id.header_adding_status);
                holder.recallStatusIcon = (ImageView) tmp.findViewById(R.id.header_recall_status);
                holder.muteIcon = (ImageView) tmp.findViewById(R.id.header_mute);
                holder.displayName = (TextView) tmp.findViewById(R.id.displayName);
                holder.speakingIcon = (ImageView) tmp.findViewById(R.id.layout_speakering);
                holder.statusCover = tmp.findViewById(R.id.header_status_cover);
                holder.statusCoverText = (TextView) tmp.findViewById(R.id.header_status_cover_text);
                ((AnimationDrawable) holder.speakingIcon.getDrawable()).start();
                ((AnimationDrawable) holder.addingStatusIcon.getDrawable()).start();
                tmp.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
                tmp = convertView;
            }

            // A recycled view without a holder tag, or a position past the end, is returned
            // unchanged.
            if (holder == null || member == null) {
                return tmp;
            }

            int dimensionPixelSize = holder.header.getResources().getDimensionPixelSize(R.dimen.px_96);
            final ResizeOptions resizeOptions = new ResizeOptions(dimensionPixelSize, dimensionPixelSize);
            // Clearing the tag drops any phone lookup started for an earlier binding of this tile,
            // since a lookup applies its result only while the tag is still its own token.
            holder.displayName.setTag(null);
            if (member.imid == selfMember.imid) { //显示自己的头像和昵称（显示在本地）
                holder.displayName.setText(getString(R.string.multi_conf_me));
                com.baidu.hi.utils.ImageLoader.getInstance().loadFriendAvatarWithSize(userInfo.avatar, selfMember.imid, resizeOptions,
                        holder.header);
            } else if (member.isPhoneMember()) { //固定话机
                final String phoneNumber = member.phoneNumber;
                final GridItemHolder finalHolder = holder;
                // A fresh token for each binding identifies this lookup.
                final Object bindToken = new Object();
                holder.displayName.setTag(bindToken);
                holder.displayName.setText(phoneNumber);
                // The phone number lookup runs off the UI thread and the result is bound on it. If
                // the fragment has lost its activity by then, or the tile has been bound again, the
                // result is not applied.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the TaskExecutor thread; when no contact matches,
                        // bindHeaderAndName falls back to the number.
                        final ContactEntity contact = ContactManager.getInstance().findByPhone(member.phoneNumber);
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalHolder.displayName.getTag() != bindToken) {
                                        return;
                                    }
                                    bindHeaderAndName(contact, phoneNumber, finalHolder, resizeOptions);
                                }
                            });
                    }
                });
            } else { //显示其他成员的头像和昵称（显示在互呼）
                holder.displayName.setText(member.getDisplayName());

                // ContactInfoCache loads the photo into the view and is paused while the grid
                // scrolls.
                com.baidu.hi.voice.utils.ContactInfoCache infoCache = InCallPresenter.getInstance().getQueryHelper();
                infoCache.findContactPhoto(member.imid, holder.header, resizeOptions);
            }

            // Sets the cover, its text and the adding icon from the status. A status not listed
            // here changes none of the three views.
            switch (member.getStatus()) {
                case 0:
                case 100:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusCoverText.setText(getString(R.string.multi_conf_header_status_offline));  // Offline
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    // For status 1 the inner getState picks the display: 1 and 2 show the offline
                    // text, 4 the busy text, and any other value an empty cover with the adding
                    // animation.
                    switch (member.getState()) {
                        case 1:
                        case 2:
                            holder.statusCover.setVisibility(View.VISIBLE);
                            holder.statusCoverText.setText(getString(R.string.multi_conf_header_status_offline));  // Offline
                            holder.addingStatusIcon.setVisibility(View.GONE);
                            break;
                        case 4:
                            holder.statusCover.setVisibility(View.VISIBLE);
                            holder.statusCoverText.setText(R.string.multi_conf_header_status_rejected_busy_pstn);
                            holder.addingStatusIcon.setVisibility(View.GONE);
                            break;
                        default:
                            holder.statusCover.setVisibility(View.VISIBLE);
                            holder.statusCoverText.setText("");
                            holder.addingStatusIcon.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                case 3:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    String statusText;
                    // Reject reasons 4 and 13 both show the timeout text, 2 the busy text, and all
                    // others the plain rejected text. The reason may have been carried over from
                    // the previous list by sortMembers.
                    switch (member.getRejectReason()) {
                        case 2:
                            statusText = getString(R.string.multi_conf_header_status_rejected_busy_pstn); // Rejected(Busy)
                            break;
                        case 4:
                            statusText = getString(R.string.multi_conf_header_status_rejected_timeout); //未应答
                            break;
                        case 13:
                            statusText = getString(R.string.multi_conf_header_status_rejected_timeout); //未应答
                            break;
                        default:
                            statusText = getString(R.string.multi_conf_header_status_rejected); // Rejected
                            break;
                    }
                    holder.statusCoverText.setText(statusText);
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.statusCoverText.setText("");
                    holder.statusCover.setVisibility(View.GONE);
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusCoverText.setText(getString(R.string.multi_conf_header_status_leaved)); // 不参会
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                case 1000:
                case 10001:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusCoverText.setText(getString(R.string.multi_conf_header_status_rejected_timeout)); //未应答
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // 存在所有状态刷新情况，每次都重置就绪按钮状态之后显隐
            holder.recallStatusIcon.setVisibility(View.INVISIBLE);
            // A muted member at status 4 shows the mute icon over a visible cover, with the
            // speaking and adding indicators hidden. Otherwise the speaking icon follows
            // member.speaking.
            if (member.isMuted() && member.getStatus() == 4) {
                holder.addingStatusIcon.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.speakingIcon.setVisibility(View.INVISIBLE);
                holder.statusCover.setVisibility(View.VISIBLE);
            } else {
                holder.muteIcon.setVisibility(View.GONE);
                if (member.speaking) {
                    holder.speakingIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.speakingIcon.setVisibility(View.INVISIBLE);
                }
            }

            return tmp;
        }

        void refreshView() {
            // Called when scrolling stops, so every visible tile binds again.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the grid from the current session's members through updateMembers, passing done
     * along. Without a session only the current list is redrawn. Does nothing before onCreate has
     * set the adapter.
     */
    void refreshGrid(boolean done) {
        if (adapter != null) {
            CallSession session = InCallPresenter.getInstance().getCall();
            if (session != null) {
                updateMembers(session.getMembers(), done);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives UIEvent messages after registration in onCreate. The fragment is held through a
     * WeakReference, so the handler does not keep it alive, and messages that arrive after it is
     * collected are dropped.
     */
    static class ConferenceHandler extends Handler {

        private final WeakReference<ConferenceFragment> fragmentRef;

        ConferenceHandler(ConferenceFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            ConferenceFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // conference member state changed
                    case 36886:
                        // done is true here, so an open action dialog is closed.
                        fragment.refreshGrid(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Views of one tile, found once at inflation and kept in the tile's tag.
     */
    static final class GridItemHolder {
        SimpleDraweeView header;
        TextView displayName;
        TextView statusCoverText;
        View statusCover;
        ImageView muteIcon;
        ImageView addingStatusIcon;
        ImageView speakingIcon;
        ImageView recallStatusIcon;
    }

    /**
     * Binds a phone member's tile after the lookup. With a contact, the avatar text is the name,
     * or the first cellphone when the name is empty, shortened by NameAbbreviator. Contact type 2
     * gets default icon 2 and any other type icon 9, and the label is the name unless it is blank.
     * Without a contact, the avatar text is the last four characters of the number (5550123 gives
     * 0123), a shorter number is used whole and null becomes empty; the label is the number.
     */
    void bindHeaderAndName(final ContactEntity phoneContact, final String phoneNumber, final GridItemHolder holder,
                           final ResizeOptions resizeOptions) {
        if (phoneContact != null) {
            String header = phoneContact.getName();
            if (TextUtils.isEmpty(header)) {
                header = phoneContact.getCellphone()[0];
            }
            header = NameAbbreviator.abbreviateName(header);
            //判断头像的具体类型, 给予用户, 找手机, 找座机的头像
            int headerDrawableId;
            if (phoneContact.getType() == 2) {
                headerDrawableId = R.drawable.ic_default_headicon2;
            } else {
                headerDrawableId = R.drawable.ic_default_headicon9;
            }
            com.baidu.hi.utils.ImageLoader.getInstance().loadContactAvatarInternal(holder.header, header, headerDrawableId, resizeOptions);
            holder.displayName.setText(StringUtils2.isNotBlank(phoneContact.getName()) ? phoneContact.getName() : phoneContact.getCellphone()[0]);
        } else {
            String header = phoneNumber;
            if (header != null && header.length() >= 4) {
                header = header.substring(header.length() - 4);
            }
            //加载显示默认头像
            com.baidu.hi.utils.ImageLoader.getInstance().loadContactAvatarInternal(holder.header, header == null ? "" : header, R.drawable.ic_default_headicon1, resizeOptions);
            holder.displayName.setText(phoneNumber);
        }
    }

}
