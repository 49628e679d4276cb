/*
 * Builds the rows of a share-target picker: link rows, an optional section of preselected
 * contacts, and a section of recent conversations. Each row carries a mode that also serves as its
 * view type. The constructor copies the SelectParameters settings and starts LoadItemsTask. Its
 * background step, queryItems, queries, filters and prepares the conversations and preselected
 * entries; its main-thread step, onDataLoaded, lays out items in display order and redraws.
 * getView dispatches on the mode to one binder per row kind, each reusing recycled views through
 * the ViewHolder stored under R.id.tag_viewholder. Selection lives on each Conversation, and
 * selectById, updateChecked and the presets from setSelectedIds keep it in step with the visible
 * check boxes.
 */
package com.baidu.hi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.BaseActivity2;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EappContactEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列出可选的会话列表。
 */
public class ConversationListAdapter extends BaseAdapter {

    private final Context context;

    private final LayoutInflater inflater;

    /**
     * The list this adapter feeds; updateChecked reads its visible range and child views directly.
     */
    private final ListView listView;

    /**
     * Synthetic mode-5 entries built from preselectedIds on the background thread; at most five of
     * them are copied into items.
     */
    List<Conversation> recentItems;

    /**
     * Every row in display order, including link and header rows; null until onDataLoaded runs, so
     * getCount reports 0 before then.
     */
    List<Conversation> items;

    /**
     * Guards onDataLoaded; while it is false, each delivered result rebuilds items from scratch.
     */
    boolean loaded = false;

    /**
     * Ids still waiting to be shown as checked; bindContactView marks a matching row selected and
     * removes its id, so each preset is applied once.
     */
    private List<Long> selectedIds;

    /**
     * Snapshot of the eapp switch taken in queryItems; onDataLoaded adds the apps link only when
     * both this snapshot and a fresh check are true.
     */
    boolean eappEnabled = false;

    /**
     * When false, contact rows hide their check boxes and leave the selected flags untouched.
     */
    private boolean checkable = true;

    /**
     * Marker shown to the right of names of groups with a positive corpId; its bounds are fixed
     * once in the constructor.
     */
    private final Drawable flagIcon;

    private SelectParameters parameters;

    /**
     * Bit flags: onDataLoaded tests 0x40 for the apps link and 0x80 for the preselected section,
     * and the whole value is passed to the conversation query.
     */
    int selectType;

    boolean includeGroups;

    boolean includeContacts;

    /**
     * When true, filterList drops conversations whose contact is unknown or not valid.
     */
    private boolean filterInvalid;

    private long fromId;

    /**
     * Header text of the preselected section, shown by the mode-4 row.
     */
    private String title;

    /**
     * Ids offered as the preselected section; queryItems drops duplicates and the current user's
     * id.
     */
    List<Long> preselectedIds;

    /**
     * Display names for preselectedIds, keyed by id and read for every retained id.
     */
    Map<Long, String> names;

    /**
     * When set, this activity is finished by onDataLoaded once the rows are built.
     */
    BaseActivity2 activity;

    public void setActivity(final BaseActivity2 activity) {
        this.activity = activity;
    }

    /**
     * Flattens every list in the sparse array into one list of pending ids and ignores the keys. A
     * null argument leaves an empty list, so no row gets preset. Example: {0:[3,4], 1:[8]} gives
     * [3,4,8].
     */
    public void setSelectedIds(SparseArray<List<Long>> uidList) {
        selectedIds = new ArrayList<Long>();
        if (uidList != null) {
            for (int i = 0; i < uidList.size(); ++i) {
                selectedIds.addAll(uidList.valueAt(i));
            }
        }

    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * Refreshes one row's check box without a full redraw. Only on-screen rows have a child view,
     * and child indexes count from the first visible position: with first = 10 and position = 12,
     * the holder comes from child 2. Off-screen rows take the state from their item at the next
     * bind.
     */
    public void updateChecked(int position) {
        int first = this.listView.getFirstVisiblePosition();
        int last = this.listView.getLastVisiblePosition();
        if (position >= first && position <= last) {
            ViewHolder holder = (ViewHolder) this.listView.getChildAt(position - first).getTag(R.id.tag_viewholder);
            if (holder != null) {
                if (items.get(position).isSelected()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Sets the selected flag on conversations whose target uid equals id, and returns the first
     * match that is not a mode-5 entry, or null. Mode-5 rows come earlier in items, so a contact
     * that is both preselected and a conversation gets both rows set to the same state.
     */
    public Conversation selectById(long id, boolean selected) {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); ++i) {
                Conversation item = this.items.get(i);
                if (item != null && item.getTargetUid() == id) {
                    item.setSelected(selected);
                    // Entries of the recent-contacts section keep searching for the matching conversation
                    if (item.getMode() != 5) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Narrows the list in place, so the caller's list becomes the result; null or empty lists are
     * left as they are.
     */
    void filterList(List<Conversation> list) {
        if (list != null && list.size() != 0) {
            List<Conversation> validList = new ArrayList<Conversation>();
            // Rebuilds the list, keeping only conversations whose target uid resolves to a valid
            // contact through ContactManager3.
            if (filterInvalid) {
                for (int i = 0; i < list.size(); i++) {
                    Conversation item = list.get(i);
                    long friendId = item.getTargetUid();
                    Contact2 contact = ContactManager3.getInstance().getContact(friendId);
                    if (contact != null && contact.isValid()) {
                        validList.add(item);
                    }
                }
                list.clear();
                list.addAll(validList);
            }
            // Each exclude entity removes the conversations of its chat type whose id equals
            // targetId.
            if (parameters != null && parameters.getExcludeEntities() != null
                    && parameters.getExcludeEntities().size() != 0) {
                for (SelectParameters.ExcludeEntity excludeEntity : parameters.getExcludeEntities()) {
                    if (excludeEntity != null) {
                        for (int i = 0; i < list.size(); i++) {
                            Conversation item = list.get(i);
                            // For chat types 2 and 6 the id compared is the group id; for every
                            // other type it is the target uid.
                            switch (excludeEntity.chatType) {
                                case 2:
                                case 6:
                                    if (item.getType() == excludeEntity.chatType
                                            && item.getGid() == excludeEntity.targetId) {
                                        list.remove(item);
                                    }
                                    break;
                                default:
                                    if (item.getType() == excludeEntity.chatType
                                            && item.getTargetUid() == excludeEntity.targetId) {
                                        list.remove(item);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * parameters must not be null, because every setting is copied from it here.
     */
    public ConversationListAdapter(Context context, ListView listView
            , SelectParameters parameters) {
        this.parameters = parameters;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        selectType = parameters.getSelectType();
        includeGroups = parameters.isIncludeGroups();
        includeContacts = parameters.isIncludeContacts();
        filterInvalid = parameters.isFilterInvalid();
        fromId = parameters.getFromId();
        title = parameters.getTitle();
        preselectedIds = parameters.getPreselectedIds();
        names = parameters.getNames();
        // Starts the asynchronous load; the rows appear later through onDataLoaded.
        loadData();
        this.flagIcon = context.getResources().getDrawable(R.drawable
                .e_flag_icon);
        // setCompoundDrawables draws a drawable only within bounds already set on it, so the
        // intrinsic size is applied here before bindContactView attaches the icon.
        flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon
                .getIntrinsicHeight());
    }

    /**
     * Each call creates and runs a fresh LoadItemsTask, so a reload repeats the query and all
     * filtering.
     */
    public void loadData() {
        LoadItemsTask task = new LoadItemsTask(this);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(task);
        }
    }

    /**
     * Runs on the worker thread of LoadItemsTask. It returns the filtered conversation list, which
     * stays null when ConversationManager has no instance. As side effects it fills recentItems
     * and eappEnabled for onDataLoaded.
     */
    List<Conversation> queryItems() {
        List<Conversation> list = null;
        if (ConversationManager.getInstance() != null) {
            list = ConversationManager.getInstance().queryConversations(selectType, includeGroups
                    , includeContacts);
        }

        // Filtering comes first, so the following steps see only conversations that may be shown.
        filterList(list);
        ConversationListAdapter2.prefetchDetails(list);
        ConversationListAdapter2.removeInvalidItems(list);

        eappEnabled = EappManager.getInstance().isEappEnabled();

        // Example: preselectedIds [5, 5, 9, own id] becomes [5, 9]; if nothing remains,
        // recentItems is left unchanged.
        if (preselectedIds != null && !preselectedIds.isEmpty()) {
            List<Long> tmp = new ArrayList<Long>();
            for (Long id : preselectedIds) {
                if (!tmp.contains(id) && id != AccountManager.getInstance().getCurrentImid()
                        ) {
                    tmp.add(id);
                }
            }

            if (!tmp.isEmpty()) {
                recentItems = new ArrayList<Conversation>();
                List<EappContactEntity> apps = new ArrayList<EappContactEntity>();
                for (Long id : tmp) {
                    // Mode 5 marks a preselected row, which getView binds through bindContactView;
                    // the name comes from names and the avatar from the cached contact, if there
                    // is one.
                    Conversation item = new Conversation(5);
                    item.setType(1);
                    item.setTargetUid(id);
                    item.setOppositeDisplayName(names.get(id));
                    Contact2 contact = ContactManager3.getInstance().getContact(id);
                    if (contact != null) {
                        item.setAvatarUrl(contact.headUrl);
                    }
                    recentItems.add(item);

                    // Ids with no entry in AppNotifyLogic each get a new EappContactEntity, and
                    // all of these are sent in a single updateEappContacts call.
                    if (AppNotifyLogic.getInstance().getEappContact(id) == null) {
                        EappContactEntity entity = new EappContactEntity();
                        entity.setUid(id);
                        entity.setIms(7200000L);
                        apps.add(entity);
                    }
                }

                if (!apps.isEmpty()) {
                    AppNotifyLogic.getInstance().updateEappContacts(apps, false);
                }
            }
        }

        return list;
    }

    /**
     * Runs on the main thread with the result of queryItems. Rows are laid out as: new-group link
     * (7), new-conversation link (0), apps link (3) when enabled, then the preselected header (4)
     * with its entries and possibly a more row (6), then the conversations header (1), then the
     * conversations.
     */
    void onDataLoaded(List<Conversation> list) {
        if (!loaded) {
            items = new ArrayList<Conversation>();
            items.add(new Conversation(7));
            items.add(new Conversation(0));

            // Requires the snapshot from queryItems, bit 0x40 of selectType and a current eapp
            // check.
            if (eappEnabled && (selectType & 0x40) != 0 && EappManager.getInstance().isEappEnabled()) {
                items.add(new Conversation(3));
            }

            if (recentItems != null && !recentItems.isEmpty()
                    && (selectType & 0x80) != 0 && EappManager.getInstance().isEappEnabled()) {
                items.add(new Conversation(4));
                // At most five preselected entries are shown. With seven ids, the first five are
                // listed and a mode-6 more row follows, and recentItems is trimmed to that
                // five-entry view as well.
                if (recentItems.size() > 5) {
                    recentItems = recentItems.subList(0, 5);
                    items.addAll(recentItems);
                    items.add(new Conversation(6));
                } else {
                    items.addAll(recentItems);
                }
            }

            items.add(new Conversation(1));
            if (list != null) {
                items.addAll(list);
            }
            // Makes the list re-read getCount and redraw with the new rows.
            notifyDataSetChanged();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Static with a weak reference, so a running load does not keep the adapter reachable. If the
     * adapter has been collected, the query is skipped and the result is dropped.
     */
    static class LoadItemsTask extends AsyncTask<String, Integer, List<Conversation>> {
        private final WeakReference<ConversationListAdapter> activityRef;

        LoadItemsTask(ConversationListAdapter activity) {
            this.activityRef = new WeakReference<ConversationListAdapter>(activity);
        }

        @Override
        protected List<Conversation> doInBackground(String... params) {
            List<Conversation> result = null;
            ConversationListAdapter activity = this.activityRef.get();
            // Load items only while the adapter is still available
            if (activity != null) {
                result = activity.queryItems();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Conversation> result) {
            showResult(result);
        }

        protected void showResult(List<Conversation> result) {
            ConversationListAdapter activity = this.activityRef.get();
            // Deliver the loaded items only while the adapter is still available
            if (activity != null) {
                activity.onDataLoaded(result);
            }
        }
    }

    /**
     * executeOnExecutor exists from API 11; the thread pool lets this load run alongside other
     * AsyncTasks instead of waiting in the default serial queue.
     */
    @TargetApi(11)
    private void executeAsyncTask(AsyncTask<String, Integer, List<Conversation>> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Set as the tag of a contact row's slide layout: id is the target uid, type the conversation
     * type (1 for preselected rows), extra the conversation status, and gid the group id for types
     * 2, 6 and 7.
     */
    public class ItemTag {

        public long id;

        public int type;

        int extra;

        public long gid;

    }

    /**
     * The row's mode is its view type, so ListView only hands a row a recycled view that was built
     * for the same mode.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).getMode();
    }

    /**
     * Must cover modes 0 through 7, since every view type has to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only the conversations header (mode 1) is not clickable; the preselected header (mode 4)
     * still is.
     */
    @Override
    public boolean isEnabled(int position) {
        return this.getItemViewType(position) != 1;
    }

    /**
     * Dispatches on the row mode; an unknown mode returns convertView unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        int viewType = this.getItemViewType(position);
        switch (viewType) {
            case 0:
            case 3:
            case 7:
                result = this.bindLinkView(viewType, position, result, parent);
                break;
            case 2:
            case 5:
                result = this.bindContactView(viewType, position, result, parent);
                break;
            case 1:
            case 4:
                result = this.bindLetterView(viewType, position, result, parent);
                break;
            case 6:
                result = bindMoreView(viewType, position, convertView, parent);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Modes 0, 3 and 7 share one inflated layout and differ only in the text, which is chosen by
     * mode on every bind.
     */
    private View bindLinkView(int viewType, int position, View convertView, ViewGroup group) {
        ViewHolder holder;
        View result = convertView;
        if (result == null) {
            holder = new ViewHolder();
            if (viewType == 0
                    || viewType == 3 || viewType == 7) {
                result = inflater.inflate(R.layout.share_target_new_conversation_link, group, false);
                holder.slideLayout = (RelativeLayout) result.findViewById(R.id.top_layout);
                holder.linkText = (TextView) result.findViewById(R.id.new_conversation_link);
                result.setTag(R.id.tag_viewholder, holder);
            }
        } else {
            holder = (ViewHolder)result.getTag(R.id.tag_viewholder);
        }

        if (viewType == 7) {
            holder.linkText.setText(R.string.share_target_new_group);
        } else if (viewType == 0) {
            holder.linkText.setText(R.string.share_target_new_conversation);
        } else if (viewType == 3) {
            holder.linkText.setText(R.string.send_to_app_apps);
        }

        return result;
    }

    /**
     * Header rows are built in code rather than inflated: a TextView with the header background,
     * grey 13sp text and the general margin as left padding. Mode 1 shows a fixed caption; mode 4
     * shows the title from the parameters.
     */
    private View bindLetterView(int viewType, int position, View convertView, ViewGroup group) {
        ViewHolder holder;
        View result = convertView;
        if (result == null) {
            holder = new ViewHolder();
            TextView text = new TextView(this.context);
            result = text;
            // -1 is MATCH_PARENT, so the header spans the full list width; -2 lets its text and
            // padding set its height, as the other lists' letter headers do.
            text.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            text.setBackgroundResource(R.drawable.contacts_select_item_letter_bg);
            text.setTextColor(Color.parseColor("#666666"));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            int padding = this.context.getResources().getDimensionPixelSize(R.dimen.px_8);
            text.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.general_margin), padding, 0, padding);
            holder.letterText = text;
            result.setTag(R.id.tag_viewholder, holder);
        } else {
            holder = (ViewHolder)result.getTag(R.id.tag_viewholder);
        }

        if (viewType == 1) {
            holder.letterText.setText(R.string.share_nav_conversation);
        } else if (viewType == 4) {
            holder.letterText.setText(title);
        }

        return result;
    }

    /**
     * Binds preselected entries (mode 5) and conversations (mode 2) on one layout. Mode 2 resets
     * the text colour, compound drawable and check state on every bind, because a recycled row may
     * have shown another conversation type.
     */
    private View bindContactView(int viewType, int position, View convertView, ViewGroup group) {
        ViewHolder holder;

        View result = convertView;
        if (result == null) {
            holder = new ViewHolder();
            result = this.inflater.inflate(R.layout.share_multi_target_conversation_item, group, false);
            holder.slideLayout = (RelativeLayout) result.findViewById(R.id.slide_rl);
            holder.avatar = (SimpleDraweeView) result.findViewById(R.id.iv_avatar);
            holder.nameText = (TextView) result.findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox) result.findViewById(R.id.iv_checkbox);
            result.setTag(R.id.tag_viewholder, holder);
        } else {
            holder = (ViewHolder)result.getTag(R.id.tag_viewholder);
        }

        if (viewType == 5) {
            Conversation item = this.items.get(position);
            long id = item.getTargetUid();
            ItemTag tag = new ItemTag();
            tag.id = id;
            tag.type = 1;
            // The name view is tagged with the uid plus "@friend" for contact rows, and with an
            // empty string for group rows.
            holder.nameText.setTag(id + "@friend");
            String uname = item.getOppositeDisplayName();
            String avatarUrl = item.getAvatarUrl();
            holder.nameText.setCompoundDrawables(null, null, null, null);
            holder.nameText.setText(uname);
            ImageLoader.getInstance().loadFriendAvatar(avatarUrl, id, holder.avatar);
            holder.slideLayout.setTag(tag);
            boolean isSelected = item.isSelected();
            // The item's own flag wins. Otherwise, a pending id in selectedIds selects the item
            // once and is consumed; otherwise the item is cleared. Example: with selectedIds [8]
            // and an unselected row for 8, the row is checked and selectedIds becomes [].
            if (checkable) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (isSelected) {
                    holder.checkBox.setChecked(true);
                } else if (selectedIds != null && selectedIds.contains(item.getTargetUid())) {
                    item.setSelected(true);
                    selectedIds.remove(item.getTargetUid());
                    holder.checkBox.setChecked(true);
                } else {
                    item.setSelected(false);
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else if (viewType == 2) {
                Conversation item = this.items.get(position);
                long id = item.getTargetUid();
                int type = item.getType();
                int status = item.getStatus();
                boolean isSelected = item.isSelected();
                ItemTag tag = new ItemTag();
                tag.id = id;
                tag.type = type;
                tag.extra = status;
                // Groups (types 2 and 6) and type 7 also record the group id in the tag.
                if (type == 2 || type == 6 || type == 7) {
                    tag.gid = item.getGid();
                    holder.nameText.setTag("");
                } else {
                    holder.nameText.setTag(id + "@friend");
                }
                String nickName = "";
                String avatarUrl = null;
                // Type 7 takes its name from the public account; its avatar is loaded separately
                // below.
                if (type == 7) {
                    PublicAccount tempFriend = PublicAccountLogic.getInstance().getPublicAccount(id);
                    if (tempFriend != null) {
                        nickName = tempFriend.getName();
                    }
                    holder.nameText.setTextColor(HiApplication.context.getResources().getColor(R.color.name_color));
                } else {
                    LogUtil.d("ConversationListAdapter", "tempFriend == null");
                    holder.nameText.setTextColor(Color.BLACK);
                    nickName = item.getOppositeDisplayName();
                    avatarUrl = item.getAvatarUrl();
                    // For non-group rows, the cached contact is consulted when the stored name or
                    // avatar is empty, and always for type 1. An existing contact's display name
                    // then replaces the stored name, while a stored avatar is kept.
                    if (type != 2 && type != 6
                            && (StringUtils2.isNull(nickName) || StringUtils2.isNull(avatarUrl)
                            || type == 1)) {
                        Contact2 contact = ContactManager3.getInstance().getContact(item.getTargetUid());
                        if (contact != null) {
                            nickName = contact.getDisplayName();
                        }

                        if (contact != null && StringUtils2.isNull(avatarUrl)) {
                            avatarUrl = contact.getAvatarUrl();
                        }
                    }
                }

                long groupId = item.getGid();
                // The group name falls back from the group's display name, to the stored name, to
                // the generic group title.
                if (type == 2 || type == 6) {
                    String groupName = item.getGroupName();
                    Group group1 = GroupLogic.getInstance().getGroup(groupId);
                    if (group1 != null) {
                        groupName = group1.getDisplayName();
                    } else if (TextUtils.isEmpty(groupName)) {
                        groupName = context.getString(R.string.title_activity_group);
                    }

                    // Only groups with a positive corpId get the flag icon; all others have it
                    // cleared, since a recycled row may still carry it.
                    if (group1 != null && group1.corpId > 0) {
                        holder.nameText.setCompoundDrawables(null, null, this.flagIcon, null);
                    } else {
                        holder.nameText.setCompoundDrawables(null, null, null, null);
                    }

                    holder.nameText.setText(groupName);
                    // Type 2 passes the group name, with an empty url when the group is unknown;
                    // type 6 passes null for both.
                    if (type == 2) {
                        ImageLoader.getInstance().loadGroupAvatar(group1 == null ? "" : group1.getAvatarUrl(), groupName, groupId, holder.avatar);
                    } else {
                        ImageLoader.getInstance().loadGroupAvatar(group1 == null ? null : group1.getAvatarUrl(), null, groupId, holder.avatar);
                    }
                } else if (type == 7) {
                    holder.nameText.setCompoundDrawables(null, null, null, null);
                    holder.nameText.setText(nickName);
                    PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(id);
                    ImageLoader.getInstance().loadPublicHeadIconDefault(publicAccount != null ? publicAccount.getAvatarUrl() : null, holder.avatar);
                } else {
                    holder.nameText.setCompoundDrawables(null, null, null, null);
                    holder.nameText.setText(nickName);
                    ImageLoader.getInstance().loadFriendAvatar(avatarUrl, id, holder.avatar);
                }

                if (checkable) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (isSelected) {
                        holder.checkBox.setChecked(true);
                    } else if (selectedIds != null && selectedIds.contains(item.getTargetUid())) {
                        item.setSelected(true);
                        selectedIds.remove(item.getTargetUid());
                        holder.checkBox.setChecked(true);
                    } else {
                        item.setSelected(false);
                        holder.checkBox.setChecked(false);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                holder.slideLayout.setTag(tag);

            }

        return result;
    }

    /**
     * The more row (mode 6), shown after the fifth preselected entry.
     */
    private View bindMoreView(int viewType, int position, View convertView, ViewGroup group) {
        ViewHolder holder;
        View result = convertView;
        if (result == null) {
            holder = new ViewHolder();
            result = inflater.inflate(R.layout.share_target_vip_person_more, group, false);
            holder.linkText = (TextView) result.findViewById(R.id.share_target_more);
            result.setTag(R.id.tag_viewholder, holder);
        } else {
            holder = (ViewHolder) result.getTag(R.id.tag_viewholder);
        }

        if (viewType == 6) {
            holder.linkText.setText(R.string.more);
        }

        return result;
    }

    /**
     * Zero until the first load has delivered items.
     */
    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items == null ? 0 : this.items.get(position);
    }

    /**
     * Rows have no stable id, so the position is used instead.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Re-applies ConversationListAdapter2.removeInvalidItems to the loaded rows and redraws;
     * expects items to have been loaded.
     */
    public void refresh() {
        ConversationListAdapter2.removeInvalidItems(items);
        notifyDataSetChanged();
    }

    /**
     * Cached under R.id.tag_viewholder on each row. Each binder fills only the fields its layout
     * has, so link and header holders leave checkBox, avatar and nameText null.
     */
    static class ViewHolder {

        RelativeLayout slideLayout;

        TextView letterText;

        TextView linkText;

        SimpleDraweeView avatar;

        TextView nameText;

        CheckBox checkBox;

    }

}
