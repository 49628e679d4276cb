/*
 * Feeds a ListView used to pick contacts from one mixed list of rows, where each row's order value
 * picks its layout: divider titles, selectable contacts, a company and department entrance, a
 * face-to-face group row and group rows. A DataListLoader drives the UpdateListDataListener built
 * in createDataListener, which builds the rows through ContactsSelectGroupLogic, stores them in
 * contactsList with an empty placeholder at index 0 for the search bar, and then notifies the
 * change listener and the ListView. getView, containsContactId and refreshItemCheckState all read
 * that shared contactsList, so they expect a load to have finished. The entrance row keeps its
 * expanded state in isCompanyExpandedFlag across redraws, and it takes its names and click
 * listeners from setters that take effect on the next bind of that row.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.DataListLoader;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ContactsSelectAllAdapter extends BaseAdapter
{

    /**
     * Kept as a plain Context for inflating views and reading resources; contactsSelectActivity
     * holds the same object typed as ContactsSelect, and buildSelectAllList receives both.
     */
    final Context context;
    final ContactsSelect contactsSelectActivity;
    /**
     * Null until the first load completes, and getCount reports 0 until then. Once loaded, index 0
     * is an empty placeholder drawn as the search bar, so data rows start at position 1.
     */
    List<ContactsSelectAll> contactsList;

    private final ListView listView;
    private boolean showCatalog = true;
    private final boolean showSearchBar = true;
    private final boolean canEdit = true;
    /**
     * Decides for each contact row whether the select check box or the delete button shows;
     * getView never shows both at once.
     */
    private final boolean showSelectCheckBox;

    final boolean showFaceToFaceGroup;//是否显示面对面建群
    final boolean includeOrganizations;//是否包含组织
    /**
     * imid and chatType are only passed on to buildSelectAllList when the rows are built.
     */
    final long imid;
    final int chatType;
    private String companyName;
    private String deptName;
    private View.OnClickListener contactTreeClickListener;
    private View.OnClickListener currentDeptClickListener;

    /**
     * Expanded state of the company entrance row. It lives on the adapter rather than on the
     * holder, so a recycled or newly built entrance row is drawn with the state the user last
     * toggled.
     */
    boolean isCompanyExpandedFlag = false;

    private final ContactsSelectAllLoader dataLoader;
    /**
     * Told of every finished update with the constant 5 and the row count, just before the
     * ListView itself is notified.
     */
    AdapterChangeListener adapterChangeListener;
    private UpdateListDataListener<ContactsSelectAll> dataListener;
    /**
     * Called with the adapter position of a contact row whose delete button was clicked; while it
     * is null those clicks do nothing.
     */
    SelectAllItemDeleteListener itemDeleteListener;

    /**
     * 构造函数.
     *
     * @param context                 调用context
     * @param listView             itemlist
     * @param showCheckBox             显示选择框标记
     * @param showFaceToFaceGroup      是否显示面对面建群菜单
     * @param includeOrganizations     是否包含组织
     * @param imid                     传入的IMID
     * @param chatType                 传入的ChatType
     */
    public ContactsSelectAllAdapter(final ContactsSelect context, final ListView listView, final boolean showCheckBox, final boolean showFaceToFaceGroup,
                                    final boolean includeOrganizations, final long imid, final int chatType) {
        this.context = context;
        this.contactsSelectActivity = context;
        this.listView = listView;
        this.showSelectCheckBox = showCheckBox;
        this.showFaceToFaceGroup = showFaceToFaceGroup;
        this.includeOrganizations = includeOrganizations;
        this.imid = imid;
        this.chatType = chatType;
        // The loader gets the lazily created data listener here, but loading only begins when
        // initListData calls startLoading.
        dataLoader = new ContactsSelectAllLoader(createDataListener());
    }

    public int getCount() {
        if (contactsList != null) {
            return contactsList.size();
        }
        return 0;
    }

    /**
     * There is no null check, so callers must only ask for positions below getCount, which is 0
     * before loading.
     */
    public Object getItem(final int position) {
        return contactsList.get(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    /**
     * Scans every row but only matches order-2 rows, the ones drawn as selectable contacts, whose
     * friend id equals the boxed id, so title or group rows never match. Expects contactsList to
     * have been loaded.
     */
    public boolean containsContactId(final long id) {
        for (final ContactsSelectAll item : contactsList) {
            if (item.getOrder() == 2 && item.getFriendId() != null && item.getFriendId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ContactItemHolder holder = null;
        ContactTreeEntranceHolder contactTreeHolder = null;

        View view;
        //设置第一项为搜索框本地搜索
        if (position == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.search_bar, parent, false);
            view.findViewById(R.id.search_edit).setVisibility(View.GONE);
            view.findViewById(R.id.search_tv).setVisibility(View.VISIBLE);
            view.findViewById(R.id.divide).setVisibility(View.VISIBLE);
        } else {
            final int itemType = contactsList.get(position).getOrder();
            // A recycled view is kept only if it has the group item's name view and its holder was
            // built for the same order; otherwise a new view and holder are inflated, so a row is
            // not bound into a layout built for another order.
            if (convertView == null
                    || convertView.findViewById(R.id.contacts_group_list_item_name) == null
                    || ((ContactItemHolder) convertView.getTag()).type != contactsList.get(position).getOrder()) {
                holder = new ContactItemHolder();
                contactTreeHolder = new ContactTreeEntranceHolder();

                holder.type = contactsList.get(position).getOrder();
                if (holder.type == 1) {
                    view = LayoutInflater.from(context).inflate(R.layout.contact_selector_divider, null);
                    holder.nameView = view.findViewById(R.id.contact_type);
                } else if (holder.type == 2) {
                    view = LayoutInflater.from(context).inflate(R.layout.contacts_select_list_item, null);
                    holder.nameView = view.findViewById(R.id.txt_displayname);
                    holder.avatarView = view.findViewById(R.id.img_contact_header);
                    holder.firstLetterView = view.findViewById(R.id.first_letter_catalog);
                    // The letter catalog header inside contact rows is always hidden in this
                    // adapter.
                    holder.firstLetterView.setVisibility(View.GONE);
                    holder.selectCheckView = view.findViewById(R.id.chk_is_select);
                    holder.deleteView = view.findViewById(R.id.chk_is_delete);
                } else if (itemType == 4) {
                    view = LayoutInflater.from(context).inflate(R.layout.contact_tree_entrance, null);

                    contactTreeHolder.contactTreeEntranceLayout =
                            view.findViewById(R.id.contact_tree_entrance_layout);
                    contactTreeHolder.mCompanyNameLayout = view.findViewById(R.id.company_name_layout);
                    contactTreeHolder.mTriangleIndicator = view.findViewById(R.id.triangle_indicator);
                    contactTreeHolder.mCorpRedirectLayout = view.findViewById(R.id.corp_redirect_layout);
                    contactTreeHolder.mContactTreeLayout = view.findViewById(R.id.corp_contact_tree_layout);
                    contactTreeHolder.mCurrentDeptLayout =
                            view.findViewById(R.id.current_department_layout);
                    contactTreeHolder.mCurrentCompanyName = view.findViewById(R.id.company_name);
                    contactTreeHolder.mCurrentDeptName = view.findViewById(R.id.current_department);
                } else if (holder.type != 0 && holder.type != 5) {
                    view = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, null);
                    holder.nameView = view.findViewById(R.id.contacts_group_list_item_name);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, null);
                    holder.nameView = view.findViewById(R.id.contacts_group_list_item_name);
                }
                // The entrance row carries a ContactTreeEntranceHolder as its tag; every other row
                // carries a ContactItemHolder whose type records the order it was built for.
                if (itemType == 4) {
                    view.setTag(contactTreeHolder);
                } else {
                    view.setTag(holder);
                }
            } else {
                view = convertView;
                if (itemType == 4) {
                    contactTreeHolder = (ContactTreeEntranceHolder) view.getTag();
                } else {
                    holder = (ContactItemHolder) view.getTag();
                }
            }
            // The entrance row is filled in only when the corporation is authenticated; otherwise
            // its views are left as inflated or as last bound. An empty company or department name
            // hides its layout instead of showing blank text.
            if (itemType == 4) {
                if (EappManager.getInstance().isCorpAuthed()) {
                    if (!TextUtils.isEmpty(companyName)) {
                        contactTreeHolder.mCurrentCompanyName.setText(companyName);
                        contactTreeHolder.contactTreeEntranceLayout.setVisibility(View.VISIBLE);
                    } else {
                        contactTreeHolder.contactTreeEntranceLayout.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(deptName)) {
                        contactTreeHolder.mCurrentDeptName.setText(deptName);
                        contactTreeHolder.mCurrentDeptLayout.setVisibility(View.VISIBLE);
                    } else {
                        contactTreeHolder.mCurrentDeptLayout.setVisibility(View.GONE);
                    }

                    // Example: after one tap on the company name the flag is true, so a later
                    // redraw shows the expanded triangle and the redirect layout.
                    if (isCompanyExpandedFlag) {
                        contactTreeHolder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                        contactTreeHolder.mCorpRedirectLayout.setVisibility(View.VISIBLE);
                    } else {
                        contactTreeHolder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                        contactTreeHolder.mCorpRedirectLayout.setVisibility(View.GONE);
                    }
                    bindCompanyClickListeners(contactTreeHolder);
                }
            } else if (holder.type == 1) {
                if (holder.type == 0) {
                    final String title = String.format(context.getResources()
                                    .getString(R.string.contacts_group_name), contactsList.get(position).getFirstLetter(),
                            contactsList.get(position).getTotalCount());
                    holder.nameView.setText(title);
                } else {
                    // Title rows show their group name as their label (the company title's display name is a fixed key).
                    holder.nameView.setText(contactsList.get(position).getGroupName());
                }
            } else if (holder.type == 2) {
                final ContactsSelectAll contactsSelectAll = contactsList.get(position);
                // Only rows with a friend id get their check box, name and avatar bound; the
                // delete click listener below is attached to every order-2 row.
                if (contactsSelectAll.getFriendId() != null) {
                    if (showSelectCheckBox) {
                        holder.selectCheckView.setVisibility(View.VISIBLE);
                        holder.deleteView.setVisibility(View.GONE);
                    } else {
                        holder.selectCheckView.setVisibility(View.GONE);
                        holder.deleteView.setVisibility(View.VISIBLE);
                    }

                    holder.nameView.setText(contactsSelectAll.getDisplayName());

                    // Fixed or unselectable contacts always get the disabled drawable, whatever
                    // their selected flag says; only rows that are selectable and not fixed show
                    // checked or unchecked.
                    if (contactsSelectAll.isSelectable() && !contactsSelectAll.isFixed()) {
                        if (contactsSelectAll.isSelected()) {
                            holder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                        } else {
                            holder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                        }
                    } else {
                        holder.selectCheckView.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
                    }
                    //获取头像
                    ImageLoader.getInstance().loadFriendAvatar(contactsSelectAll.getHeadMd5(), contactsSelectAll.getFriendId(), holder.avatarView);
                }
                // The listener captures this bind's adapter position, which counts the search bar
                // placeholder as 0. It is replaced on every bind, so a recycled view reports the
                // row it currently shows.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (itemDeleteListener != null) {
                            itemDeleteListener.deleteItem(position);
                        }
                    }
                });
            } else if (holder.type == 5) {
                // Order-5 rows use their first-letter field as the label; the face-to-face row
                // added in loadListData stores its topic string there.
                holder.nameView.setText(contactsList.get(position).getFirstLetter());
            } else if (holder.type == 6
                    || holder.type == 7
                    || holder.type == 8) {
                // Orders 6, 7 and 8 show only the display name, with no count.
                holder.nameView.setText(contactsList.get(position).getDisplayName());
            } else {
                // Remaining group rows: contacts_group_name formatted with the display name and
                // the total count.
                final String title = String.format(context.getResources()
                                .getString(R.string.contacts_group_name), contactsList.get(position).getDisplayName(),
                        contactsList.get(position).getTotalCount());
                holder.nameView.setText(title);
            }
        }
        return view;
    }

    /**
     * Only stores the names; a visible entrance row shows them after its next getView, for example
     * after notifyDataSetChanged.
     */
    public void setCompanyInfo(final String company, final String dept) {
        this.companyName = company;
        this.deptName = dept;
    }

    /**
     * Attached in bindCompanyClickListeners during getView, so set it before the entrance row is
     * drawn or redraw the list afterwards.
     */
    public void setContactTreeClickListener(final View.OnClickListener contactTreeClickListener) {
        this.contactTreeClickListener = contactTreeClickListener;
    }

    /**
     * Follows the same timing as the contact tree listener and is attached to the current
     * department layout.
     */
    public void setCurrentDeptClickListener(final View.OnClickListener currentDeptClickListener) {
        this.currentDeptClickListener = currentDeptClickListener;
    }

    /**
     * Runs on every bind of the entrance row. The company-name toggle flips the shared flag and
     * updates this holder's views directly instead of calling notifyDataSetChanged, so only the
     * bound row changes at once and later redraws read the flag.
     */
    private void bindCompanyClickListeners(final ContactTreeEntranceHolder holder) {
        holder.mCompanyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                isCompanyExpandedFlag = !isCompanyExpandedFlag;
                if (isCompanyExpandedFlag) {
                    holder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                    holder.mCorpRedirectLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                    holder.mCorpRedirectLayout.setVisibility(View.GONE);
                }
            }
        });

        holder.mContactTreeLayout.setOnClickListener(contactTreeClickListener);
        holder.mCurrentDeptLayout.setOnClickListener(currentDeptClickListener);
    }

    /*
       * 改变item的选中/不选中状态
       * */
    public void refreshItemCheckState(final int position) {
        // 得到第一个可显示控件的位置，
        final int visiblePosition = listView.getFirstVisiblePosition();
        // Updates one row's check box in place instead of rebinding the whole list. The child
        // index is relative to the first visible row: with rows 10 to 18 visible, position 12 maps
        // to child 2. Rows outside that range are skipped, because getView binds them when they
        // scroll in. The tag is cast to ContactItemHolder, so the position should be a contact
        // row.
        final int lastVisiblePosition = listView.getLastVisiblePosition();
        // 只有当要更新的view在可见的位置时才更新
        if (position >= visiblePosition && position <= lastVisiblePosition) {
            // 得到要更新的item的view
            final View view = listView.getChildAt(position - visiblePosition);
            final ContactItemHolder holder = (ContactItemHolder) view.getTag();
            // 设置选中状态
            if (holder != null) {
                // Unlike getView, this looks only at the selected flag and never shows the
                // disabled drawable.
                if (contactsList.get(position).isSelected()) {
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
     * @param showCatalog true-显示分类，false:不显示
     */
    public void setShowCatalog(final boolean showCatalog) {
        this.showCatalog = showCatalog;
    }

    /**
     * Starts the loader, which fills contactsList through the listener below; until then getCount
     * stays 0.
     */
    public void initListData() {
        if (dataLoader != null) {
            dataLoader.startLoading();
        }
    }

    public void setAdapterChangeListener(final AdapterChangeListener listener) {
        this.adapterChangeListener = listener;
    }

    /**
     * Built once and cached in dataListener; the constructor calls this while the field is still
     * null. The callbacks read and replace the adapter's own contactsList.
     */
    private UpdateListDataListener<ContactsSelectAll> createDataListener() {
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<ContactsSelectAll>() {
                // startIndex is not used, and the whole list is rebuilt each time. When enabled, a
                // face-to-face entry with order 5, group id 101, a fixed display name and the
                // topic string as its first letter goes in at index 0. After onListDataLoaded adds
                // the placeholder, it sits at position 1, right under the search bar.
                public List<ContactsSelectAll> loadListData(final int startIndex) {
                    final List<ContactsSelectAll> list = ContactsSelectGroupLogic.getInstance()
                            .buildSelectAllList(context, contactsSelectActivity, includeOrganizations, imid, chatType);
                    if (showFaceToFaceGroup) {
                        final ContactsSelectAll faceToFaceGroup = new ContactsSelectAll();
                        faceToFaceGroup.setDisplayName("MianDuiMianJianQunZu");
                        faceToFaceGroup.setGroupId(101L);
                        faceToFaceGroup.setFirstLetter(context.getString(R.string.face_to_face_create_group_topic));
                        faceToFaceGroup.setOrder(5);
                        list.add(0, faceToFaceGroup);
                    }
                    return list;
                }

                // Looks at the list currently shown, not at the data being loaded.
                public boolean isListEmpty() {
                    return contactsList == null || contactsList.isEmpty();
                }

                // Replaces the shown list with the loaded one. The placeholder is added only when
                // there is data, so an empty result leaves size 0 with no search bar row; for
                // example, 3 loaded rows become 4, with the data at positions 1 to 3.
                public void onListDataLoaded(final List<ContactsSelectAll> data) {
                    contactsList = data;
                    //第一项为搜索框占位
                    if (contactsList.size() > 0) {
                        contactsList.add(0, new ContactsSelectAll());
                    }

                }

                // The change listener gets the constant 5 and the row count including the
                // placeholder, and then the ListView is told to rebind.
                public void onListDataUpdated() {
                    if (adapterChangeListener != null) {
                        adapterChangeListener
                                .notifyAdapterDataSetChanged(5,
                                        contactsList.size());
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    /**
     * Forwards to the loader; the rows already in contactsList are kept.
     */
    public void cancelLoading() {
        if (dataLoader != null) {
            dataLoader.cancelLoading();
        }
    }

    /**
     * 处理数据列表的异步加载.
     */
    private static class ContactsSelectAllLoader extends DataListLoader<ContactsSelectAll> {
        /**
         * The class is static, so it holds no implicit adapter reference and reaches the adapter
         * only through the listener passed in.
         */
        ContactsSelectAllLoader(final UpdateListDataListener<ContactsSelectAll> dataListener) {
            super(dataListener);
        }
    }

    /**
     * Per-row views for every row except the entrance row. Fields the inflated layout does not
     * have stay null, so only order-2 rows have avatar, check box and delete views; getView
     * compares type to decide whether a view can be reused.
     */
    class ContactItemHolder {
        int type;
        TextView nameView;
        TextView firstLetterView;
        SimpleDraweeView avatarView;
        TextView selectCheckView;
        TextView deleteView;
    }

    /**
     * Views of the company entrance row; tapping the company name layout swaps the triangle image
     * and shows or hides the redirect layout.
     */
    class ContactTreeEntranceHolder {
        LinearLayout contactTreeEntranceLayout;
        LinearLayout mCompanyNameLayout;
        RelativeLayout mContactTreeLayout;
        LinearLayout mCorpRedirectLayout;
        RelativeLayout mCurrentDeptLayout;
        TextView mCurrentCompanyName;
        TextView mCurrentDeptName;
        ImageView mTriangleIndicator;
    }

    /**
     * position is the adapter position, counting the search bar placeholder at 0.
     */
    interface SelectAllItemDeleteListener {
        void deleteItem(int position);
    }

}
