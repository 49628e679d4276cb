/*
 * Feeds a ListView of contacts for selection or removal, grouped under letter headers and indexed
 * for a letter side bar through SectionIndexer. Rows come either from a list passed in or from a
 * DataListLoader whose listener asks a FriendActivity or a ContactsSelect for them, depending on
 * which constructor ran. For FriendActivity lists, letters are computed from display names into
 * remarkName and the list is sorted with PinyinComparator; ContactsSelect lists are handed back to
 * that activity to set up its letter search bar. Rendering and both section methods use the first
 * character of remarkName as the section key, and position 0 is drawn as a search bar unless
 * hideSearchBar was called.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.DataListLoader;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 通讯录联系人选择adapter
 *
 */
public class ContactsSelectSortAdapter extends BaseAdapter implements SectionIndexer
{

    /**
     * At most one of the two activity fields is set, by the matching constructor; loadListData
     * uses whichever is non-null, trying FriendActivity first.
     */
    ContactsSelect contactsSelectActivity;
    FriendActivity friendActivity;
    /**
     * Shared by rendering, the section methods and the load callbacks. It is null until a
     * constructor or a load sets it, and getCount is 0 while it is null.
     */
    List<ContactsSelectSort> contactsSortList;
    private final Context mContext;
    private final ListView mListView;
    private final CharacterParser characterParser;
    final PinyinComparator pinyinComparator;
    private boolean showSectionHeader = true;
    private boolean showSearchBar = true;
    private boolean canEdit = true;
    private final boolean showSelectCheckBox;
    /**
     * Overrides both showSelectCheckBox and canEdit in getView: while it is true, neither the
     * check box nor the delete button shows.
     */
    private boolean hideCheckBoxes = false;
    /**
     * id and groupType choose which list the activities return; for FriendActivity loads, id 99
     * also skips sorting.
     */
    int groupType;
    long id;
    private final ContactsSelectSortLoader dataLoader;
    AdapterChangeListener adapterChangeListener;
    /**
     * When set, ContactsSelect loads call getSubContactsSort with this key instead of using id and
     * groupType.
     */
    ContactsGroupItem subSortKey;
    ItemDeleteListener itemDeleteListener;
    private UpdateListDataListener<ContactsSelectSort> dataListener;

    /**
     * Shared setup for the public constructors. Each of them gets a loader here, but only
     * initListData starts it.
     */
    private ContactsSelectSortAdapter(final Context context, final ListView listView, final boolean showCheckBox) {
        mContext = context;
        mListView = listView;
        showSelectCheckBox = showCheckBox;

        dataLoader = new ContactsSelectSortLoader(createDataListener());
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        ImageLoader.getInstance();
    }

    /**
     * 构造函数.
     *
     * @param context     调用mContext
     * @param contacts    联系人list
     * @param showCheckBox 显示选择框标记
     */
    @SuppressLint("InflateParams")
    public ContactsSelectSortAdapter(final Context context, final List<ContactsSelectSort> contacts,
            final ListView listView, final boolean showCheckBox) {
        // The list is used as given. No activity is set, so a load through the listener would
        // return null.
        this(context, listView, showCheckBox);
        this.contactsSortList = contacts;
    }

    @SuppressLint("InflateParams")
    public ContactsSelectSortAdapter(final ContactsSelect context, final ListView listView, final boolean showCheckBox,
            final long currentGroupId, final int aGroupType) {
        this(context, listView, showCheckBox);
        this.contactsSelectActivity = context;
        this.groupType = aGroupType;
        this.id = currentGroupId;
    }

    @SuppressLint("InflateParams")
    public ContactsSelectSortAdapter(final ContactsSelect context, final ListView listView, final boolean showCheckBox,
            final ContactsGroupItem subSortKey) {
        this(context, listView, showCheckBox);
        this.contactsSelectActivity = context;
        this.subSortKey = subSortKey;
    }

    @SuppressLint("InflateParams")
    public ContactsSelectSortAdapter(final FriendActivity context, final ListView listView, final boolean showCheckBox,
            final long currentGroupId, final int aGroupType) {
        // FriendActivity loads also get section letters and pinyin sorting in onListDataLoaded.
        this(context, listView, showCheckBox);
        this.friendActivity = context;
        this.groupType = aGroupType;
        this.id = currentGroupId;

    }

    public void setCanEdit(final boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setHideCheckBox(final boolean hideCheckBox) {
        hideCheckBoxes = hideCheckBox;
    }

    public void setItemDeleteListener(final ItemDeleteListener listener) {
        itemDeleteListener = listener;
    }

    public int getCount() {
        if (contactsSortList != null) {
            return contactsSortList.size();
        }
        return 0;
    }

    public Object getItem(final int position) {
        return contactsSortList.get(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        View view;

        // The search bar row is inflated fresh and returned early, so it never goes through the
        // holder or section logic.
        if (position == 0 && showSearchBar) {
            view = LayoutInflater.from(mContext).inflate(R.layout.search_bar, parent, false);
            view.findViewById(R.id.search_edit).setVisibility(View.GONE);
            view.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
            return view;
        }

        final ContactsSelectSort mContactsSelectSort = contactsSortList.get(position);
        // Only recycled views that contain txt_displayname are reused; any other view is replaced
        // by a newly inflated contact item with its own ViewHolder.
        if (convertView == null || convertView.findViewById(R.id.txt_displayname) == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.contacts_select_list_item, null);
            viewHolder.displayName = view.findViewById(R.id.txt_displayname);
            viewHolder.avatarView = view.findViewById(R.id.img_contact_header);
            viewHolder.firstLetterView = view.findViewById(R.id.first_letter_catalog);
            viewHolder.selectCheckView = view.findViewById(R.id.chk_is_select);
            viewHolder.deleteView = view.findViewById(R.id.chk_is_delete);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // The three checks run in order and later ones win. For example, showSelectCheckBox false
        // with canEdit false first shows the delete button and then hides it, leaving neither
        // control.
        if (showSelectCheckBox) {
            viewHolder.selectCheckView.setVisibility(View.VISIBLE);
            viewHolder.deleteView.setVisibility(View.GONE);
        } else {
            viewHolder.selectCheckView.setVisibility(View.GONE);
            viewHolder.deleteView.setVisibility(View.VISIBLE);
        }

        if (!canEdit) {
            viewHolder.deleteView.setVisibility(View.GONE);
        }
        //隐藏删除和选择成员选框
        if (hideCheckBoxes) {
            viewHolder.selectCheckView.setVisibility(View.GONE);
            viewHolder.deleteView.setVisibility(View.GONE);
        }

        // A header shows only on the first row of each section. Example: with the search bar on
        // and rows whose remarkNames are x, A, A, B, positions 1 and 3 show headers A and B, and
        // position 2 shows none.
        final int section = getSectionForPosition(position);
        if (showSectionHeader && position == getPositionForSection(section)) {
            viewHolder.firstLetterView.setVisibility(View.VISIBLE);
            viewHolder.firstLetterView.setText(mContactsSelectSort.getRemarkName());
        } else {
            viewHolder.firstLetterView.setVisibility(View.GONE);
        }

        viewHolder.displayName.setText(mContactsSelectSort.getDisplayName());

        // Fixed or unselectable contacts get the disabled drawable regardless of their selected
        // flag.
        if (mContactsSelectSort.isSelectable() && !mContactsSelectSort.isFixed()) {
            if (mContactsSelectSort.isSelected()) {
                viewHolder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_checked);
            } else {
                viewHolder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
            }
        } else {
            viewHolder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
        }

        //获取头像
        ImageLoader.getInstance().loadFriendAvatar(mContactsSelectSort.getHeadMd5(), mContactsSelectSort.getFriendId(), viewHolder.avatarView);

        // Captures this bind's adapter position. The listener is replaced on every bind, so a
        // recycled view reports the row it currently shows.
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (ContactsSelectSortAdapter.this.itemDeleteListener != null) {
                    ContactsSelectSortAdapter.this.itemDeleteListener.deleteItem(position);
                }
            }
        });
        return view;
    }

    /**
     * 得到下标对应的联系人首字母
     *
     * @param position 下标
     * @return 联系人首字母
     */
    public int getSectionForPosition(final int position) {
        // The section is the raw char code of remarkName's first character, so "B" gives 66. A
        // null remarkName gives -1, which no row matches in getPositionForSection, so such a row
        // never shows a header.
        final String sortStr = contactsSortList.get(position).getRemarkName();
        if (sortStr != null) {
            return sortStr.charAt(0);
        }
        return -1;
    }

    /**
     * 得到首写为当前字母的下标.
     *
     * @param sectionIndex 当前字母
     * @return 当前字母对应的首位置
     */
    public int getPositionForSection(final int sectionIndex) {
        // Linear scan that returns the first row whose remarkName starts with the section's
        // character after uppercasing. Row 0 is skipped while the search bar shows, and -1 means
        // no row has that letter. getView relies on this first match, so only the first row of
        // each letter gets a header.
        for (int i = 0; i < getCount(); i++) {
            if (i == 0 && showSearchBar) {
                continue;
            }

            final String sortStr = contactsSortList.get(i).getRemarkName();
            if (sortStr != null && sortStr.length() > 0 && sortStr.toUpperCase(Locale.getDefault()).charAt(0)
                    == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 本方法暂无实现.
     *
     * @return 暂无逻辑
     */
    public Object[] getSections() {
        return null;
    }

    /*
     * 改变item的选中/不选中状态
     * */
    public void refreshItemCheckState(final int position) {
        // 得到第一个可显示控件的位置，
        final int visiblePosition = mListView.getFirstVisiblePosition();
        // Updates a visible row's check box without rebinding the list. The child index is the
        // position minus the first visible position, so with first visible 4, position 6 gives
        // child 2. Only the checked or unchecked drawable is set here, never the disabled one.
        final int lastVisiblePosition = mListView.getLastVisiblePosition();
        // 只有当要更新的view在可见的位置时才更新
        if (position >= visiblePosition && position <= lastVisiblePosition) {
            // 得到要更新的item的view
            final View view = mListView.getChildAt(position - visiblePosition);
            final ViewHolder holder = (ViewHolder) view.getTag();
            // 设置选中状态
            if (holder != null) {
                if (contactsSortList.get(position).isSelected()) {
                    holder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                } else {
                    holder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                }
            }

        }
    }

    /**
     * 控制联系人分类头的显示隐藏
     *
     * @param showSectionHeader true-显示分类，false:不显示
     */
    public void setShowSectionHeader(final boolean showSectionHeader) {
        // Read in getView, so the change shows on the next bind.
        this.showSectionHeader = showSectionHeader;
    }

    /**
     * 隐藏搜索框.
     */
    public void hideSearchBar() {
        // Turns off both the search bar row in getView and the skip of row 0 in
        // getPositionForSection; no item is removed from the list.
        this.showSearchBar = false;
    }

    public void setAdapterChangeListener(final AdapterChangeListener listener) {
        this.adapterChangeListener = listener;
    }

    public void initListData() {
        // Starts the loader; the listener below supplies and stores the rows.
        LogUtil.d("ContactsSelectAdapter", "ContactOpt::initTaskListData");
        if (dataLoader != null) {
            dataLoader.startLoading();
        }
    }

    public void setBusy(final boolean busy) {
        LogUtil.d("ContactsSelectAdapter", "ContactOpt::setIsBusy: " + busy);
        if (dataLoader != null) {
            dataLoader.setBusy(busy);
        }
    }

    private UpdateListDataListener<ContactsSelectSort> createDataListener() {
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<ContactsSelectSort>() {
                // startIndex is ignored. The full list comes from the FriendActivity when one is
                // set, otherwise from the ContactsSelect by sub sort key or by id and group type,
                // and the result is null when neither activity is set.
                @Override
                public List<ContactsSelectSort> loadListData(final int startIndex) {

                    if (friendActivity != null) {
                        return friendActivity.getContactsSelectSortListById(id, groupType);
                    }
                    if (contactsSelectActivity != null) {
                        if (subSortKey != null) {
                            return contactsSelectActivity.getSubContactsSort(subSortKey);
                        } else {
                            return contactsSelectActivity.getContactsSelectSortListById(id, groupType);
                        }
                    }
                    return null;
                }

                @Override
                public boolean isListEmpty() {
                    // Checks the list currently held, not the incoming data.
                    return contactsSortList == null || contactsSortList.isEmpty();
                }

                // FriendActivity lists get section letters written into remarkName and are then
                // sorted. ContactsSelect lists are cast to ArrayList, so that activity must return
                // one. They go back to the activity to build its letter bar, after
                // afterGetSubContactsSort runs when a sub sort key is set.
                @Override
                public void onListDataLoaded(final List<ContactsSelectSort> data) {
                    contactsSortList = data;
                    if (friendActivity != null) {
                        assignSectionLetters(contactsSortList);
                        //id为99的分组不按字母排序
                        if (id != 99L) {
                            Collections.sort(contactsSortList, pinyinComparator);
                        }
                    }
                    if (contactsSelectActivity != null) {
                        if (subSortKey != null) {
                            contactsSelectActivity.afterGetSubContactsSort((ArrayList<ContactsSelectSort>) contactsSortList);
                        }
                        contactsSelectActivity
                                .initLetterSearchBar(ContactsSelectSortAdapter.this,
                                        (ArrayList<ContactsSelectSort>) contactsSortList);
                    }
                }

                @Override
                public void onListDataUpdated() {
                    // The change listener gets the constant 3 and the row count, and then the
                    // ListView is told to rebind.
                    if (adapterChangeListener != null) {
                        adapterChangeListener
                                .notifyAdapterDataSetChanged(3,
                                        contactsSortList.size());
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    /**
     * Writes each row's section letter into remarkName: the uppercased first pinyin letter when it
     * is A to Z, otherwise #. Example: a name whose pinyin starts with "z" gets "Z", while an
     * empty name, an empty pinyin, or pinyin starting with a digit gets "#". Uppercasing uses the
     * default locale, so the letter must still match [A-Z] afterwards to count.
     */
    void assignSectionLetters(final List<ContactsSelectSort> contactsList) {
        final int length = contactsList.size();
        for (int index = 0; index < length; index++) {
            final String displayName = contactsList.get(index).getDisplayName();
            if (StringUtils2.isNotEmpty(displayName)) {
                String pinyin = characterParser.toPinyin(displayName);
                if (TextUtils.isEmpty(pinyin)) {
                    //拼音为空时取#
                    contactsList.get(index).setRemarkName("#");
                    continue;
                }

                final String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

                //判断是否为字母，对非字母开头取#
                if (sortString.matches("[A-Z]")) {
                    contactsList.get(index).setRemarkName(sortString);
                } else {
                    contactsList.get(index).setRemarkName("#");
                }
            } else {
                contactsList.get(index).setRemarkName("#");
            }
        }
    }

    /**
     * Forwards to the loader; the current list is left as it is.
     */
    public void cancelLoading() {
        if (dataLoader != null) {
            dataLoader.cancelLoading();
        }
    }

    /**
     * position is the adapter position passed from the delete button in getView, counting row 0.
     */
    public interface ItemDeleteListener {
        void deleteItem(int position);
    }

    /**
     * 视图信息缓存显示.
     *
     */
    static final class ViewHolder {
        /**
         * 显示名称.
         */
        TextView displayName;

        /**
         * 姓名首字母.
         */
        TextView firstLetterView;

        /**
         * 选择标识.
         */
        TextView selectCheckView;

        /**
         * 头像视图.
         */
        SimpleDraweeView avatarView;

        /**
         * 删除按钮.
         */
        TextView deleteView;
    }

    /**
     * 处理数据列表的异步加载.
     */
    private static class ContactsSelectSortLoader extends DataListLoader<ContactsSelectSort> {
        /**
         * The class is static, so it keeps no implicit adapter reference; it reaches the adapter
         * only through the listener passed in.
         */
        ContactsSelectSortLoader(final UpdateListDataListener<ContactsSelectSort> dataListener) {
            super(dataListener);
        }
    }
}
