/*
 * Binds a list of ContactEntity rows into phone_contact_item views and serves as a SectionIndexer
 * for a "#A–Z" fast-scroll bar. Rows are expected in sort-key order. getView shows a letter header
 * only where a row's first sort-key letter differs from the previous row's, and the section
 * methods map letters to rows by scanning the same list. When the check box is on, a row whose
 * first phone number is in the current call's conference is drawn disabled. Other rows are drawn
 * checked or unchecked from the ContactsSelectSort entries passed in.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.woozzu.android.util.StringMatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Off by default and changed only by setCheckBoxVisible; getView reads it on every bind, so a
     * change appears once the list is redrawn.
     */
    private boolean showCheckBox = false;
    /**
     * Null when the two-argument constructor is used; isContactSelected iterates it whenever
     * getView binds a row with the check box shown that is not in a conference.
     */
    private List<ContactsSelectSort> selectSorts;

    /**
     * Index i of this string is section i: 0 is "#" and 1 to 26 are A to Z, giving 27 sections;
     * getSections, getPositionForSection and getSectionForPosition all index into it.
     */
    private final String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // 禁用背景
    private Drawable disabledDrawable;
    // 选中背景
    private Drawable checkedDrawable;
    // 未选中背景
    private Drawable uncheckedDrawable;

    /**
     * 构造方法.
     *
     * @param context 上下文
     * @param list    数据列表
     */
    public ContactsAdapter(Context context, List<ContactEntity> list) {
        // A null list becomes an empty one so getCount and getView never see null; a non-null list
        // is kept by reference.
        this.context = context;
        if (list != null) {
            mList = list;
        } else {
            mList = new ArrayList<ContactEntity>();
        }
        // The three check box backgrounds are loaded once here and reused for every row.
        loadCheckDrawables();
    }


    /**
     * 构造方法.
     *
     * @param context     上下文
     * @param list        数据列表
     * @param selectSorts 选择状态列表
     */
    public ContactsAdapter(Context context, List<ContactEntity> list, List<ContactsSelectSort> selectSorts) {
        this.context = context;
        if (list != null) {
            mList = list;
        } else {
            mList = new ArrayList<ContactEntity>();
        }
        this.selectSorts = selectSorts;
        loadCheckDrawables();
    }

    /**
     * 加载选择框状态图片.
     */
    private void loadCheckDrawables() {
        // Loaded through the application context's resources, not the context passed to the
        // constructor.
        disabledDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_disabled);
        checkedDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_checked);
        uncheckedDrawable = HiApplication.context.getResources().getDrawable(R.drawable.chk_contacts_select_unchecked);
    }

    /**
     * 判断联系人是否处于选择状态.
     *
     * @param pos 联系人在列表中的位置
     *
     * @return 是否选中状态
     */
    public boolean isContactSelected(int pos) {
        // Positions at or past the end return false without reading selectSorts.
        if (mList.size() > pos) {
            ContactEntity item = mList.get(pos);
            for (ContactsSelectSort selectSort : selectSorts) {
                // Only the contact's first cellphone is compared, and sort type 6 pairs with
                // contact type 2 while 7 pairs with type 1; the first matching entry decides, so
                // later duplicates are ignored.
                if (selectSort.getPhoneNum() != null && selectSort.getPhoneNum().equals(item.getCellphone()[0]) && (
                        (selectSort.getSortType() == 6 && item.getType() == 2) || (
                                selectSort.getSortType() == 7 && item.getType() == 1))) {
                    return selectSort.isSelected();
                }
            }
        }
        return false;
    }

    /**
     * 显示checkbox.
     * @param visible 选择框是否显示
     */
    public void setCheckBoxVisible(boolean visible) {
        showCheckBox = visible;
    }

    /**
     * 设置数据.
     *
     * @param list 数据列表
     */
    public void setData(List<ContactEntity> list) {
        // Same null handling as the constructors; this only swaps the reference, so the caller
        // must call notifyDataSetChanged for the list to redraw.
        if (list != null) {
            mList = list;
        } else {
            mList = new ArrayList<ContactEntity>();
        }
    }

    /**
     * Never null after construction or setData; every position lookup indexes it directly.
     */
    List<ContactEntity> mList;
    final Context context;

    @Override
    public int getCount() {
        return mList.size();
    }


    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Returns the whole sort key, not only a letter, and callers take its first char: key "zhang"
     * returns "zhang", so lookups use 'z'. A key starting with a space maps to the
     * new_publicaccount string, and an empty list or a null or empty key maps to "#".
     */
    private String getSortLetter(int pos) {
        if (mList != null && mList.size() > 0) {
            ContactEntity contactEntityIntent = mList.get(pos);
            if (contactEntityIntent != null && !TextUtils.isEmpty(contactEntityIntent.getSortKey())) {
                if (contactEntityIntent.getSortKey().startsWith(" ")) {
                    // Without a context the label string cannot be loaded, so "#" is used instead.
                    return context == null ? "#" : context.getString(R.string.new_publicaccount);
                } else {
                    return contactEntityIntent.getSortKey();
                }
            }
        }

        return "#";
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactEntity contact = mList.get(position);
        ContactViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.phone_contact_item, parent, false);
            holder = new ContactViewHolder();
            holder.checkBox = (TextView) convertView.findViewById(R.id.acc_check_box);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_acc_name);
            holder.headerImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_acc_header);

            holder.publicStartLayout = convertView.findViewById(R.id.public_start_lay);
            holder.publicStartText = (TextView) convertView.findViewById(R.id.public_start);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // Hidden first because a recycled view may still show the header from the row it last
        // held.
        holder.publicStartLayout.setVisibility(View.GONE);

        // The first row always gets a header: the upper-cased first char of its sort key, or "#"
        // when the key is empty.
        if (position == 0) {
            holder.publicStartLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(contact.getSortKey())) {
                holder.publicStartText.setText(String.valueOf(contact.getSortKey().toUpperCase().charAt(0)));
            } else {
                holder.publicStartText.setText("#");
            }
        } else {
            ContactEntity preContact = mList.get(position - 1);
            // Both keys must be non-empty or the header stays hidden. Example: previous "bai" and
            // current "Chen" give 'B' and 'C', so header "C" is shown.
            if (!TextUtils.isEmpty(preContact.getSortKey()) && !TextUtils.isEmpty(contact.getSortKey())) {
                final char firstChar = contact.getSortKey().toUpperCase().charAt(0);
                final char prevChar = preContact.getSortKey().toUpperCase().charAt(0);
                if (firstChar != prevChar) {
                    holder.publicStartLayout.setVisibility(View.VISIBLE);
                    holder.publicStartText.setText(String.valueOf(firstChar));
                }
            }
        }

        String nameStr;
        // A contact without a name is labelled with its first cellphone, and that label also feeds
        // the avatar abbreviation.
        if (StringUtils2.isNotEmpty(contact.getName())) {
            nameStr = contact.getName();
        } else {
            nameStr = contact.getCellphone()[0];
        }
        holder.nameText.setText(nameStr);

        int defaultHeaderIconRes;
        // Types 2 and 1 get their own default avatar and any other type uses no_phone_contacts;
        // the loader draws from the abbreviated name and falls back to this resource.
        if (contact.getType() == 2) {
            defaultHeaderIconRes = R.drawable.ic_default_headicon2;
        } else if (contact.getType() == 1) {
            defaultHeaderIconRes = R.drawable.ic_default_headicon9;
        } else {
            defaultHeaderIconRes = R.drawable.no_phone_contacts;
        }
        ImageLoader.getInstance().loadContactAvatar(holder.headerImage, NameAbbreviator.abbreviateName(nameStr), defaultHeaderIconRes);

        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // A contact already in the call's conference gets the disabled background whatever its
            // selection state.
            if (isInConference(position)) {
                holder.checkBox.setBackgroundDrawable(disabledDrawable);
            } else {
                holder.checkBox.setBackgroundDrawable(isContactSelected(position) ? checkedDrawable : uncheckedDrawable);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Views are looked up once at inflate time and stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ContactViewHolder {
        TextView checkBox;
        TextView nameText;
        SimpleDraweeView headerImage;

        View publicStartLayout;
        TextView publicStartText;
    }

    @Override
    public Object[] getSections() {
        // Builds a new 27-element array on each call, one single-char string per char of
        // sectionLetters.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++) {
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Walks from the requested section back toward 0 and returns the first row whose sort
        // letter's first char matches that section under StringMatcher.match. Section 0 matches
        // the digits 0 to 9. Example: section 3 ('C') with no C rows but some B rows returns the
        // first B row. If no section matches, position 0 is returned.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getSortLetter(j).charAt(0)), String.valueOf(k))) {
                            return j;
                        }
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(getSortLetter(j).charAt(0)), String.valueOf(sectionLetters.charAt(i)))) {
                        return j;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The first character is upper-cased before the lookup, and any character not in
     * sectionLetters lands in section 0. That includes other scripts and the public-account label.
     */
    @Override
    public int getSectionForPosition(int position) {
        String nameStr = getSortLetter(position);
        int section = 0;
        if (!TextUtils.isEmpty(nameStr)) {
            int pos = sectionLetters.indexOf(Character.toUpperCase(nameStr.charAt(0)));
            if (pos >= 0) {
                section = pos;
            }
        }
        return section;
    }

    private boolean isInConference(int pos) {
        // With no call session or no member list, no row counts as in a conference. A member
        // counts only if it is in the call and has a non-empty phone number equal to this row's
        // first cellphone.
        CallSession session = InCallPresenter.getInstance().getCall();
        if (session != null) {
            List<ConferenceMember> members = session.getMembers();
            if (members != null) {
                for (ConferenceMember m : members) {
                    if (m.isInCall() && StringUtils2.isNotEmpty(m.phoneNumber) &&
                            mList.get(pos).getCellphone()[0].equals(m.phoneNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
