/*
 * Backs a selectable contact list in which rows can be people, groups, topics or other entries,
 * told apart by a numeric sort type. Rows are grouped by the upper-cased first character of each
 * remark name. getView asks getSectionForPosition for a row's section and getPositionForSection
 * for that section's first row, and shows a header only on that first row. Selection lives on the
 * ContactsSelectSort items themselves; the adapter only reads it while binding and writes it in
 * selectAll and deselectAll.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Locale;

/**
 * 联系人列表
 *
 */
public class ContactsSelectAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;
    /**
     * Rows that share a first character are expected to be adjacent; otherwise only the first of
     * them anywhere in the list gets a header.
     */
    private List<ContactsSelectSort> contacts;
    private boolean showSectionHeader = true;
    private boolean canEdit = true;

    @SuppressLint("InflateParams")
    public ContactsSelectAdapter(final Context context, List<ContactsSelectSort> list, final boolean canEdit) {
        this.mContext = context;
        this.contacts = list;
    }

    /**
     * Replaces the reference and refreshes the view at once.
     */
    public void setContacts(final List<ContactsSelectSort> contacts) {
        this.contacts = contacts;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must be set before the adapter is attached, because a null list is not treated
        // as empty here.
        return contacts.size();
    }

    @Override
    public Object getItem(final int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ContactsSelectSort contactSelect = contacts.get(position);
        ContactViewHolder holder;
        // A recycled view is reused only if it contains this layout's name field; any other view
        // is discarded and a new row is inflated.
        if (convertView == null || convertView.findViewById(R.id.txt_displayname) == null) {
            holder = new ContactViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_single_select_list_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_displayname);
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.img_contact_header);
            holder.firstLetterView = (TextView) convertView.findViewById(R.id.first_letter_catalog);
            holder.checkView = (TextView) convertView.findViewById(R.id.chk_is_select);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final int section = getSectionForPosition(position);
        // Example: with remark names "An", "Ab" and "Bo", rows 0 and 2 start their sections and
        // show headers, and row 1 does not. The header shows the whole remark name, except that
        // "@" shows the group_at_usually string.
        if (showSectionHeader && position == getPositionForSection(section)) {
            holder.firstLetterView.setVisibility(View.VISIBLE);
            final String remark = contactSelect.getRemarkName();
            final String atUsually = mContext.getString(R.string.group_at_usually);
            holder.firstLetterView.setText(!(remark.equals("@")) ? remark : atUsually);
        } else {
            holder.firstLetterView.setVisibility(View.GONE);
        }
        //设置群组的群主/群管标识
        holder.nameView.setText(StringUtils2.isNotEmpty(contactSelect.getDisplayName()) ?
                contactSelect.getDisplayName() : contactSelect.getPhoneNum());

        // When a contact is both manager and owner, only the manager flag is shown; a null
        // drawable clears any flag left by a recycled row.
        Drawable drawable = null;

        if (contactSelect.isGroupManager()) {
            drawable = mContext.getResources().getDrawable(R.drawable.group_admin_flag);
        } else if (contactSelect.isGroupOwner()) {
            drawable = mContext.getResources().getDrawable(R.drawable.group_owner_flag);
        }
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // A fixed or unselectable contact always shows the disabled box, whatever its selected
        // flag says.
        if (!contactSelect.isSelectable() || contactSelect.isFixed()) {//不可编辑
            holder.checkView.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
        } else {
            if (contactSelect.isSelected()) {
                holder.checkView.setBackgroundResource(R.drawable.chk_contacts_select_checked);
            } else {
                holder.checkView.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
            }
        }

        // Group and topic rows hide the section header even when the check above showed it, and
        // they load avatars from the normalized group name path.
        if (contactSelect.getSortType() == 2) {
            holder.firstLetterView.setVisibility(View.GONE);
            final String avatarPath = Group.normalizeAvatarPath(contactSelect.getGroupName());

            ImageLoader.getInstance().loadGroupAvatar(avatarPath, contactSelect.getSortLetter(),
                    contactSelect.getUpdateTime(), holder.avatarView);
        } else if (contactSelect.getSortType() == 3) {
            holder.firstLetterView.setVisibility(View.GONE);
            final String avatarPath = Group.normalizeAvatarPath(contactSelect.getGroupName());
            ImageLoader.getInstance().loadTopicAvatar(avatarPath,
                    contactSelect.getUpdateTime(), holder.avatarView);
        } else if (contactSelect.getSortType() == 5) {
            // 头像上显示名称的最后四个字符
            String name = contactSelect.getDisplayName();

            // Only the last four characters are kept, e.g. "ABCDEFG" becomes "DEFG"; shorter or
            // null names pass through unchanged.
            if (name != null && name.length() >= 4) {
                name = name.substring(name.length() - 4);
            }
            ImageLoader.getInstance().loadContactAvatar(holder.avatarView, name,
                    R.drawable.ic_default_headicon1);
        } else if (contactSelect.getSortType() == 8) {
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, holder.avatarView);
        } else if (contactSelect.isTypeSixOrSeven()) {
            // The abbreviated name falls back to the phone number, as the name text does. Type 6
            // gets headicon2, and any other type that passes this check gets headicon9.
            final String abbreName = NameAbbreviator.abbreviateName(StringUtils2.isNotEmpty(contactSelect.getDisplayName()) ?
                    contactSelect.getDisplayName() : contactSelect.getPhoneNum());
            ImageLoader.getInstance().loadContactAvatar(holder.avatarView,
                    abbreName, contactSelect.getSortType() == 6 ? R.drawable.ic_default_headicon2
                            : R.drawable.ic_default_headicon9);
        } else {
            // Every other sort type is treated as a friend and loads its avatar by head md5 and
            // friend id.
            ImageLoader.getInstance().loadFriendAvatar(contactSelect.getHeadMd5(),
                    contactSelect.getFriendId(), holder.avatarView);
        }
        return convertView;
    }

    @Override
    public int getSectionForPosition(final int position) {
        // The section number is the character code of the first character, upper-cased in the
        // default locale. An empty remark name throws here.
        return contacts.get(position).getRemarkName().toUpperCase(Locale.getDefault()).charAt(0);
    }

    @Override
    public int getPositionForSection(final int section) {
        // Linear scan from the top, run once per bound row by getView; returns -1 when no remark
        // name starts with the given character.
        for (int i = 0; i < getCount(); i++) {
            final String sortStr = contacts.get(i).getRemarkName();
            final char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section objects are supplied.
        return null;
    }

    /**
     * 显示/隐藏section header
     *
     * @param visible true 显示
     */
    public void setSectionHeaderVisible(final boolean visible) {
        this.showSectionHeader = visible;
    }

    /**
     * Marks every item, including fixed and unselectable ones, then refreshes; deselectAll does
     * the same with false.
     */
    public void selectAll() {
        for (final ContactsSelectSort contact : contacts) {
            contact.setSelected(true);
        }

        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (final ContactsSelectSort contact : contacts) {
            contact.setSelected(false);
        }

        notifyDataSetChanged();
    }

    static final class ContactViewHolder {
        TextView nameView;
        SimpleDraweeView avatarView;
        TextView firstLetterView;
        TextView checkView;
    }
}
