package com.baidu.hi.utils;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The heads of share targets: one target's avatar by chat type, and the dialog that confirms a
 * share to several targets (their heads, a line of extra words, cancel and send).
 */
public final class HeadImageHelper {

    /** The answers of the share dialog; each returns whether the dialog may close. */
    public interface ShareDialogCallback {
        boolean onCancel();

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
        if (type == 2 || type == 6) {
            Group group = GroupLogic.getInstance().findGroup(id);
            ImageLoader.getInstance().loadGroupAvatar(group == null ? null : group.getAvatarUrl(),
                    group == null ? null : group.getDisplayName(), id, view);
        } else if (type == 7) {
            PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(id);
            ImageLoader.getInstance().loadPublicHeadIcon(account == null ? null : account.getAvatarUrl(), null, view);
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(id);
            ImageLoader.getInstance().loadFriendAvatar(contact == null ? null : contact.getHeadMd5(), id, view);
        }
    }

    /** selectedIds: the chosen targets' ids by chat type. */
    public void showShareDialog(Activity activity, ShareMessage shareMessage, Activity[] selectActivities,
                                SparseArray<List<Long>> selectedIds, final ShareDialogCallback callback) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout heads = new LinearLayout(activity);
        heads.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < selectedIds.size(); i++) {
            for (Long id : selectedIds.valueAt(i)) {
                View item = View.inflate(activity, R.layout.share_multi_dialog_header_item, null);
                loadHead(selectedIds.keyAt(i), id, (SimpleDraweeView) item.findViewById(R.id.dialog_data_head_img));
                heads.addView(item);
            }
        }
        content.addView(heads);
        final EditText words = new EditText(activity);
        content.addView(words);
        DialogManager.getInstance().createViewDialog(selectActivities.length > 0 ? selectActivities[0] : activity,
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
                }).show();
    }
}
