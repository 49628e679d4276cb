/*
 * Builds the avatar for one chat target and the dialog that confirms a share before it goes to the
 * chosen targets. loadHead picks a lookup by chat type and passes what it finds, or nulls, to
 * ImageLoader. showShareDialog builds its layout in code: a horizontal strip of heads, a list, and
 * an input line. The list's content depends on whether the selection is exactly one target of type
 * 2 or 6, and the dialog's two buttons are wired to the caller's callback. When that group's
 * members are not stored yet, a UIEvent handler is registered for the dialog's lifetime and
 * unregistered on dismiss.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupMemberAdapter;
import com.baidu.hi.adapter.ShareHeaderAdapter;
import com.baidu.hi.adapter.ShareHeadersDetailAdapter;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The heads of share targets: one target's avatar by chat type, and the dialog that confirms a
 * share to several targets (their heads and names or a group's members, a line of extra words,
 * cancel and send).
 */
public final class HeadImageHelper {

    /** The answers of the share dialog; each returns whether the dialog may close. */
    public interface ShareDialogCallback {
        boolean onCancel();

        /**
         * Receives the extra-words field itself, so the caller reads its text at the moment of
         * sending.
         */
        boolean onSend(EditText editText);
    }

    private static final HeadImageHelper INSTANCE = new HeadImageHelper();

    private HeadImageHelper() {
    }

    public static HeadImageHelper getInstance() {
        return INSTANCE;
    }

    /** The avatar of a chat: group or topic (2, 6), public account (7), else a person. */
    public static void loadHead(int type, long id, SimpleDraweeView view) {
        // A group that is not found still loads: its URL and name go to ImageLoader as null,
        // together with the id.
        if (type == 2 || type == 6) {
            Group group = GroupLogic.getInstance().findGroup(id);
            ImageLoader.getInstance().loadGroupAvatar(group == null ? null : group.getAvatarUrl(),
                    group == null ? null : group.getDisplayName(), id, view);
        } else if (type == 7) {
            PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(id);
            ImageLoader.getInstance().loadPublicHeadIcon(account == null ? null : account.getAvatarUrl(), null, view);
        } else {
            // Every other type, unknown ones included, is treated as a person looked up by id; a
            // contact that is not cached gives a null head md5.
            Contact2 contact = ContactManager3.getInstance().getContact(id);
            ImageLoader.getInstance().loadFriendAvatar(contact == null ? null : contact.getHeadMd5(), id, view);
        }
    }

    /**
     * selectedIds: the chosen targets' ids by chat type. Their heads in a row (ShareHeaderAdapter);
     * a single group's members below them (GroupMemberAdapter), else the targets' names on a tap
     * of a head (ShareHeadersDetailAdapter).
     */
    public void showShareDialog(Activity activity, ShareMessage shareMessage, Activity[] selectActivities,
                                SparseArray<List<Long>> selectedIds, final ShareDialogCallback callback) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        RecyclerView heads = new RecyclerView(activity);
        heads.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        heads.setAdapter(new ShareHeaderAdapter(selectedIds));
        content.addView(heads);
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The first key of selectedIds decides the group case, so selectedIds must hold at least
        // one type. When there are several types, the later ones count only in the size check
        // below.
        int type = selectedIds.keyAt(0);
        Handler membersCome = null;
        // The member view is used only when there is exactly one type with exactly one id and that
        // type is 2 or 6. For example, one group plus one friend gives two entries and falls to
        // the names list.
        if (selectedIds.size() == 1 && selectedIds.valueAt(0).size() == 1 && (type == 2 || type == 6)) {
            final long gid = selectedIds.valueAt(0).get(0);
            final GroupMemberAdapter members = new GroupMemberAdapter(sortedMembers(gid));
            list.setAdapter(members);
            // An empty stored list is taken to mean the members are not loaded yet. A group that
            // really has no stored members takes this path too.
            if (members.getItemCount() == 0) {
                // Not stored here yet: asked for, and shown once stored (UI event 4121 names the group).
                membersCome = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Other events and other groups' loads are ignored. The id is boxed so
                        // that equals compares it with msg.obj by value.
                        if (msg.what == 4121 && Long.valueOf(gid).equals(msg.obj)) {
                            members.setMembers(sortedMembers(gid));
                        }
                    }
                };
                UIEvent.getInstance().registerHandler(membersCome);
                GroupMemberLogic.getInstance().loadGroupMembers(gid);
            }
        } else {
            // The names list starts hidden. The tap listener below shows it, and nothing here
            // hides it again.
            list.setAdapter(new ShareHeadersDetailAdapter(activity, selectedIds));
            list.setVisibility(View.GONE);
            // The heads are views that the adapter creates and recycles, so the click listener is
            // set on each one as it attaches rather than once. A tap on any head shows the list.
            heads.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            list.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
        }
        content.addView(list);
        final EditText words = new EditText(activity);
        content.addView(words);
        // The dialog is owned by the first picker screen when one is given, otherwise by activity;
        // its texts always come from activity.
        Dialog dialog = DialogManager.getInstance().createViewDialog(selectActivities.length > 0 ? selectActivities[0] : activity,
                activity.getString(R.string.forward_dialog_title), content,
                activity.getString(R.string.forward_dialog_leftbtn), activity.getString(R.string.forward_dialog_rightbtn),
                new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return callback.onCancel();
                    }

                    @Override
                    public boolean rightLogic() {
                        return callback.onSend(words);
                    }
                });
        // Unregistered on dismiss so that the handler, which holds the member adapter, gets no
        // more events once the dialog is gone.
        if (membersCome != null) {
            final Handler handler = membersCome;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    UIEvent.getInstance().unregisterHandler(handler);
                }
            });
        }
        dialog.show();
    }

    /** The group's stored members, in the order the share dialog lists them. */
    private static List<GroupMember> sortedMembers(long gid) {
        // Copied into a new list so that sortMembers reorders the copy, not the list
        // GroupMemberLogic returns.
        List<GroupMember> members = new ArrayList<>(GroupMemberLogic.getInstance().getGroupMembers(gid));
        GroupMemberAdapter.sortMembers(members);
        return members;
    }
}
