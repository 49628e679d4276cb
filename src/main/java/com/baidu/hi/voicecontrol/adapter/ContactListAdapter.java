/*
 * Fills a list with SearchStaff search results, one row per staff member, showing name, department
 * and email with parseHighlight applied, plus an avatar. Rows are inflated once and then reused
 * through a ContactViewHolder kept in the row's tag. Both scroll callbacks are empty.
 */
package com.baidu.hi.voicecontrol.adapter;


import com.baidu.hi.utils.ImageLoader;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.search.entity.SearchStaff;
import com.baidu.hi.search.logic.HighlightUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Stored as passed; a null list gives zero rows and a null item.
     */
    private final List<SearchStaff> contacts;

    private final LayoutInflater inflater;

    public ContactListAdapter(Context context, List<SearchStaff> contacts) {
        this.contacts = contacts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int arg0) {
        return contacts == null ? null : contacts.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position serves as the id, so ids follow list order rather than the contact.
        return arg0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        // A recycled row already carries the holder set on it when it was inflated, so no lookups
        // are needed.
        if (convertView != null) {
            holder = (ContactViewHolder) convertView.getTag();
        } else {
            // Inflated with a null parent, so the layout params of the root element are not
            // applied.
            convertView = inflater.inflate(R.layout.voice_chat_listitem_contact_item, null);

            holder = new ContactViewHolder();
            holder.headView = (SimpleDraweeView) convertView.findViewById(R.id.staff_head);
            holder.usernameView = (TextView) convertView.findViewById(R.id.staff_username);
            holder.deptView = (TextView) convertView.findViewById(R.id.staff_dept);
            holder.emailView = (TextView) convertView.findViewById(R.id.staff_email);
            holder.phoneView = (ImageView) convertView.findViewById(R.id.staffs_phone);

            convertView.setTag(holder);
        }

        SearchStaff contact = contacts.get(position);

        // A null field is set to empty text so that a recycled row does not keep the previous
        // contact's value.
        holder.usernameView.setText(contact.getName() == null ? "" : HighlightUtil.parseHighlight(contact.getName()));
        holder.deptView.setText(contact.getDept() == null ? "" : HighlightUtil.parseHighlight(contact.getDept()));
        holder.emailView.setText(contact.getEmail() == null ? "" : HighlightUtil.parseHighlight(contact.getEmail()));

        String avatarUrl = contact.getAvatar();
        // Full URLs are loaded directly, anything else is resolved together with the uid
        if (TextUtils.isEmpty(avatarUrl) || !avatarUrl.contains("http")) {
            long uid = contact.getUid();
            ImageLoader.getInstance().loadFriendAvatar(avatarUrl, uid, holder.headView);
        } else {
            ImageLoader.getInstance().loadOnlineHeadIcon(avatarUrl, holder.headView);

        }

        // The phone icon is hidden on every row.
        holder.phoneView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Registered scroll callbacks do nothing here.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    static class ContactViewHolder {
        SimpleDraweeView headView;
        TextView usernameView;
        TextView deptView;
        TextView emailView;
        ImageView phoneView;
    }
}
