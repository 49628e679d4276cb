/*
 * Shows a row of avatars, one per selected conversation target, built once from a SparseArray that
 * maps a type key to a list of ids. The constructor flattens that map into HeaderItem pairs in the
 * array's ascending key order, keeping each list's order, and the list is not changed afterwards.
 * Binding passes each pair to loadHeaderImage, which picks a loader by type. Types 2 and 6 load a
 * group, 7 loads a cached public account, and every other type loads a friend avatar, with
 * getChatName supplying its first argument.
 */
package com.baidu.hi.adapter;


import com.baidu.hi.utils.ImageLoader;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ShareHeaderAdapter extends RecyclerView.Adapter {
    /**
     * Type and id pairs in display order; the position given to bindHeader indexes straight into
     * this list.
     */
    private final List<HeaderItem> items = new ArrayList<>();

    public ShareHeaderAdapter(SparseArray<List<Long>> selected) {
        // For keys 2 -> [10, 11] and 7 -> [3], items become (2,10), (2,11), (7,3).
        for (int i = 0; i < selected.size(); i++) {
            for (long id : selected.valueAt(i)) {
                items.add(new HeaderItem(selected.keyAt(i), id));
            }
        }
        ImageLoader.getInstance();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHeader((HeaderViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHeaderViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the default view type, so one holder class serves all positions.
        return super.getItemViewType(position);
    }

    @NonNull
    public HeaderViewHolder createHeaderViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.share_multi_dialog_header_item, null);
        return new HeaderViewHolder(view);
    }

    public void bindHeader(@NonNull HeaderViewHolder holder, int position) {
        HeaderItem item = items.get(position);
        loadHeaderImage(item.getType(), item.getImid(), holder.header);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 加载header image
     *
     * @param dataType 复合类型
     * @param headerId 代表id
     * @param anImage  自定义图文图像控件
     */
    private static void loadHeaderImage(int dataType, long headerId, SimpleDraweeView anImage) {
        String headerUrl = null;
        String title = null;
        switch (dataType) {
            // A missing group is passed on as an empty name and URL, so the loader receives empty
            // strings rather than null.
            case 2:
                Group group = GroupLogic.getInstance().getGroup(headerId);
                title = group == null ? "" : group.name;
                headerUrl = group == null ? "" : group.getAvatarUrl();
                ImageLoader.getInstance().loadGroupAvatar(headerUrl, title, headerId, anImage);
                break;
            // Unlike type 2, no title is passed here, and a missing group yields a null URL.
            case 6:
                group = GroupLogic.getInstance().getGroup(headerId);
                headerUrl = group != null ? group.getAvatarUrl() : null;
                ImageLoader.getInstance().loadGroupAvatar(headerUrl, null, headerId, anImage);
                break;
            // Only the public account cache is read, so an account that is not cached loads with a
            // null URL.
            case 7:
                PublicAccount chatCompactInfo = PublicAccountLogic.getInstance().getCachedAccount(headerId);
                headerUrl = chatCompactInfo != null ? chatCompactInfo.getAvatarUrl() : null;
                ImageLoader.getInstance().loadPublicHeadIconDefault(headerUrl, anImage);
                break;
            // Any other type is treated as a person. The value from getChatName goes in as the
            // loader's first argument, together with the id.
            default:
                title = getChatName(headerId);
                ImageLoader.getInstance().loadFriendAvatar(title, headerId, anImage);
                break;
        }
    }


    /**
     * Returns the current user's head URL when the id is that user's own. Otherwise it returns the
     * contact's headUrl, or null when no contact is found or the refresh gives none.
     */
    private static String getChatName(long id) {
        if (id == AccountManager.getInstance().getCurrentImid()) {
            return AccountManager.getInstance().getCurrentUser().head;
        }

        String name = null;
        Contact con = ContactManager3.getInstance().getContact(id);
        if (con != null) {
            name = con.headUrl;
            if (name == null) {
                // The refresh runs only when a contact exists but lacks a head URL; a contact that
                // is not found at all is not refreshed.
                con = ContactManager3.getInstance().refreshContact(id);
                if (con != null) {
                    name = con.headUrl;
                }
            }
        }
        return name;
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView header;

        HeaderViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.dialog_data_head_img);
        }
    }

    /**
     * Immutable pair of a type key and an id taken from the selection map.
     */
    class HeaderItem {

        private final int type;
        private final long imid;

        HeaderItem(int type, long imid) {
            this.type = type;
            this.imid = imid;
        }

        int getType() {
            return type;
        }

        long getImid() {
            return imid;
        }
    }

}
