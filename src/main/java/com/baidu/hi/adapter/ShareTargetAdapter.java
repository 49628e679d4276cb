/*
 * Builds the rows of a share-target picker: fixed link rows, an optional block of at most five
 * people built from caller-given ids, section headers, then recent conversations. The constructor
 * copies settings from SelectParameters and starts LoadItemsTask. On a pool thread,
 * loadItemsInBackground fetches and filters conversations, builds vipPersons and records whether
 * eapp is enabled; onItemsLoaded then assembles the final items list on the main thread. Each
 * row's kind is its Conversation mode, which getView uses to pick a layout and fill it.
 * Conversation and person rows get an ItemTag on their root layout carrying target id, chat type
 * and group id for a click handler.
 */
package com.baidu.hi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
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
 * 转发目标选择界面数据适配器
 */
public class ShareTargetAdapter extends BaseAdapter {
    /**
     * 类型选择
     */
    final int selectType;
    /**
     * showGroups and showDiscussions, with selectType, are passed to
     * ConversationManager.getConversations to choose which conversations are fetched.
     */
    final boolean showGroups;
    final boolean showDiscussions;
    /**
     * Drawn at the right of a group name when the local group has corpId above 0.
     */
    private final Drawable corpFlagIcon;

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * When true, filterItems keeps only conversations whose target contact exists and is active.
     */
    private final boolean filterActive;
    /**
     * vipIds and vipNames supply the person rows; duplicates and the current user's id are dropped
     * in loadItemsInBackground.
     */
    final List<Long> vipIds;
    /**
     * Written on the pool thread in loadItemsInBackground and read on the main thread in
     * onItemsLoaded after the task has finished.
     */
    boolean eappEnabled = false;
    final Map<Long, String> vipNames;

    /**
     * Final row list, null until onItemsLoaded runs; getCount reports 0 while it is null.
     */
    List<Conversation> items;
    /**
     * Person rows of mode 5, built on the pool thread; onItemsLoaded trims them to the first five.
     */
    List<Conversation> vipPersons;
    private long fromId; // 始发方的ID， 即刚从哪个界面过来的。


    private final SelectParameters selectParameters;
    /**
     * Text of the mode 4 header row shown above the person rows.
     */
    private final String navTitle;
    /**
     * onItemsLoaded builds the rows only while this is false.
     */
    boolean dataLoaded = false; // 数据是否已经被加载。即是否已经展现在界面上。


    public ShareTargetAdapter(final Context context, final ListView listview, final SelectParameters parameters) {
        this.selectParameters = parameters;
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectType = parameters.getSelectType();
        showGroups = parameters.isShowGroups();
        showDiscussions = parameters.isShowDiscussions();
        filterActive = parameters.isFilterActive();
        fromId = parameters.getFromId();
        navTitle = parameters.getNavTitle();
        vipIds = parameters.getVipIds();
        vipNames = parameters.getVipNames();

        // The load is started before corpFlagIcon is assigned; the icon is read only in getView.
        loadData();

        corpFlagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
        // Bounds must be set here because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws with the drawable's current bounds.
        corpFlagIcon.setBounds(0, 0, corpFlagIcon.getIntrinsicWidth(), corpFlagIcon.getIntrinsicHeight());
    }

    /**
     * Edits the given list in place, so the caller keeps the result through its own reference;
     * null or empty input returns at once.
     */
    void filterItems(final List<Conversation> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        List<Conversation> filteredItems = new ArrayList<Conversation>();
        // Matching items are copied aside, then the same list is cleared and refilled, keeping the
        // caller's reference valid.
        if (filterActive) {
            for (int i = 0; i < items.size(); i++) {
                Conversation item = items.get(i);
                Contact2 contact = ContactManager3.getInstance().getContact(item.getTargetUid());
                if (contact != null && contact.isActive()) {
                    filteredItems.add(item);
                }
            }

            items.clear();

            items.addAll(filteredItems);
        }

        // Each exclude entity drops conversations of its chat type: types 2 and 6 match on group
        // id, all others on target uid. Example: an entity with chatType 2 and targetId 100
        // removes a type 2 conversation with gid 100, but not a type 1 conversation with uid 100.
        if (selectParameters != null && selectParameters.getExcludeEntities() != null && selectParameters.getExcludeEntities().size() != 0) {
            for (SelectParameters.ExcludeEntity entity : selectParameters.getExcludeEntities()) {
                if (entity != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Conversation item = items.get(i);

                        switch (entity.chatType) {
                            case 2:
                            case 6:
                                if (item.getType() == entity.chatType
                                        && item.getGid() == entity.targetId) {
                                    items.remove(item);
                                }
                                break;
                            default:
                                if (item.getType() == entity.chatType
                                        && item.getTargetUid() == entity.targetId) {
                                    items.remove(item);
                                }
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Starts a new LoadItemsTask on the thread pool executor rather than the serial default, so
     * the load runs alongside other AsyncTasks.
     */
    public void loadData() {
        LoadItemsTask loadTask = new LoadItemsTask(this);
        if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(loadTask);
        }
    }

    /**
     * Runs on a pool thread. It returns the conversation list, which is null when
     * ConversationManager has no instance, and sets vipPersons and eappEnabled as side effects.
     */
    List<Conversation> loadItemsInBackground() {
        List<Conversation> mItems = null;
        if (ConversationManager.getInstance() != null) {
            mItems = ConversationManager.getInstance().getConversations(selectType,
                    showGroups,
                    showDiscussions);
        }
        // Filtering runs before the ConversationListAdapter2 helpers, so excluded and inactive
        // entries are gone before details are prefetched.
        filterItems(mItems);

        ConversationListAdapter2.prefetchDetails(mItems);
        ConversationListAdapter2.removeInvalidItems(mItems);

        // Captured here and checked again on the main thread before the mode 3 row is added.
        eappEnabled = EappManager.getInstance().isEappEnabled();
        if (vipIds != null && !vipIds.isEmpty()) {
            // Keeps first occurrences in order. Example: ids [3, 5, 3, me], where me is the
            // current user, become [3, 5].
            List<Long> vipIds2 = new ArrayList<>();
            for (Long vipId : vipIds) {
                if (!vipIds2.contains(vipId) && vipId != AccountManager.getInstance().getCurrentImid()) {
                    vipIds2.add(vipId);
                }
            }
            if (!vipIds2.isEmpty()) {
                vipPersons = new ArrayList<>();
                List<EappContactEntity> vipContacts = new ArrayList<>();
                for (Long vipId : vipIds2) {
                    // Each person becomes a mode 5 Conversation with its uid, a name from vipNames
                    // and, when a contact is found, an avatar from eappHeadUrl.
                    Conversation chat = new Conversation(5);
                    chat.setTargetUid(vipId);
                    chat.setOppositeDisplayName(vipNames.get(vipId));
                    Contact2 c = ContactManager3.getInstance().getContact(vipId);
                    if (c != null) {
                        chat.setAvatarUrl(c.eappHeadUrl);
                    }
                    vipPersons.add(chat);
                    // Ids with no stored eapp contact are collected, with ims 7200000, and sent in
                    // one updateEappContacts call after the loop; ids that already have a stored
                    // contact are skipped.
                    EappContactEntity vip = AppNotifyLogic.getInstance().getEappContact(vipId);
                    if (vip == null) {
                        EappContactEntity contact = new EappContactEntity();
                        contact.setUid(vipId);
                        contact.setIms(7200000L);
                        vipContacts.add(contact);
                    }
                }
                if (!vipContacts.isEmpty()) {
                    AppNotifyLogic.getInstance().updateEappContacts(vipContacts, false);
                }
            }
        }

        return mItems;
    }

    /**
     * Runs on the main thread and appends rows in a fixed order: mode 8, mode 0, mode 3 if bit
     * 0x40 of selectType is set, the mode 4 header and persons if bit 0x80 is set, the mode 1
     * header, then the loaded conversations.
     */
    void onItemsLoaded(final List<Conversation> loadedItems) {
        if (!dataLoaded) {
            items = new ArrayList<>();
            // The mode 8 row is skipped only when startFrom equals "start_from_send_vcard",
            // ignoring case; a null startFrom keeps it.
            if ((StringUtils2.isNull(selectParameters.getStartFrom()) || !selectParameters.getStartFrom().equalsIgnoreCase("start_from_send_vcard"))) {
                items.add(new Conversation(8));
            }
            items.add(new Conversation(0));

            // Both the flag captured on the pool thread and the current EappManager value must be
            // true.
            if (eappEnabled && (selectType & 0x40) != 0) {
                if (EappManager.getInstance().isEappEnabled()) {
                    items.add(new Conversation(3));
                }
            }
            if (vipPersons != null && !vipPersons.isEmpty() && (selectType & 0x80) != 0) {
                if (EappManager.getInstance().isEappEnabled()) {
                    items.add(new Conversation(4));
                    // Example: with seven persons, the first five are shown followed by a mode 6
                    // "more" row; with exactly five, all are shown and no "more" row is added.
                    // subList is a view backed by the original list.
                    if (vipPersons.size() > 5) {
                        vipPersons = vipPersons.subList(0, 5);
                        items.addAll(vipPersons);
                        items.add(new Conversation(6));
                    } else {
                        items.addAll(vipPersons);
                    }
                }
            }
            items.add(new Conversation(1));

            // A null result still yields the fixed and header rows, just with no conversation
            // rows.
            if (loadedItems != null) {
                items.addAll(loadedItems);
            }

            notifyDataSetChanged();
        }
    }

    static class LoadItemsTask extends AsyncTask<String, Integer, List<Conversation>> {
        /**
         * A weak reference keeps the running task from holding the adapter alive.
         */
        private final WeakReference<ShareTargetAdapter> adapterRef;

        LoadItemsTask(final ShareTargetAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<Conversation> doInBackground(final String... params) {
            ShareTargetAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // If the adapter is gone, the result is null and deliverItems then does nothing as
                // well.
                return adapter.loadItemsInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final List<Conversation> items) {
            deliverItems(items);
        }

        protected void deliverItems(final List<Conversation> items) {
            ShareTargetAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.onItemsLoaded(items);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeAsyncTask(final AsyncTask<String, Integer, List<Conversation>> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public int getItemViewType(final int position) {
        return items.get(position).getMode();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns the mode directly, so every mode must lie in 0..8 for ListView
        // recycling to work.
        return 9;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because mode 1 rows are disabled, so ListView asks isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only mode 1 headers are unclickable; the mode 4 header stays enabled.
        return getItemViewType(position) != 1 ? true : false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // ListView recycles views per view type, so a convertView always came from this same
        // branch and its holder has the fields read below.
        int type = getItemViewType(position);
        if (null == convertView) {
            holder = new ViewHolder();
            // Modes 0, 3, 7 and 8 use the link layout, mode 6 the "more" layout, modes 1 and 4 a
            // TextView built in code, and modes 2 and 5 the conversation layout.
            switch (type) {
                case 0:
                case 3:
                case 7: {
                    convertView = inflater.inflate(R.layout.share_target_new_conversation_link, parent, false);

                    holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.top_layout);
                    holder.titleText = (TextView) convertView.findViewById(R.id.new_conversation_link);
                    break;
                }
                case 6: {
                    convertView = inflater.inflate(R.layout.share_target_vip_person_more, parent, false);
                    holder.titleText = (TextView) convertView.findViewById(R.id.share_target_more);
                    break;
                }
                case 8: {
                    convertView = inflater.inflate(R.layout.share_target_new_conversation_link, parent, false);

                    holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.top_layout);
                    holder.titleText = (TextView) convertView.findViewById(R.id.new_conversation_link);
                    break;
                }
                case 4:
                case 1: {
                    TextView title = new TextView(context);
                    convertView = title;
                    // Header height comes from the px_36 dimension and the left padding from
                    // general_margin.
                    title.setLayoutParams(
                            new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.px_36)));
                    title.setBackgroundResource(R.drawable.contacts_select_item_letter_bg);
                    title.setTextColor(Color.parseColor("#95a8b8"));
                    title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    title.setPadding(context.getResources().getDimensionPixelSize(R.dimen.general_margin), 0, 0, 0);

                    holder.letterText = title;
                    break;
                }
                case 5: {
                    convertView = inflater.inflate(R.layout.share_target_conversation_item, parent, false);

                    holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.slide_rl);
                    holder.avatar = (SimpleDraweeView) convertView
                            .findViewById(R.id.iv_avatar);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

                    break;
                }
                case 2: {
                    convertView = inflater.inflate(R.layout.share_target_conversation_item, parent, false);

                    holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.slide_rl);
                    holder.avatar = (SimpleDraweeView) convertView
                            .findViewById(R.id.iv_avatar);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

                    break;
                }

            }
            if (convertView != null) {
                // The holder is stored under the tag_viewholder key and read back with the same
                // key below.
                convertView.setTag(R.id.tag_viewholder, holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
        }

        if (type == 8) {
            holder.titleText.setText(R.string.share_target_new_group);
        } else if (type == 0) {
            holder.titleText.setText(R.string.share_target_new_conversation);
        } else if (type == 3) {
            holder.titleText.setText(R.string.send_to_app_apps);
        } else if (type == 7) {
            holder.titleText.setText(R.string.phone_contact_title);
        } else if (type == 6) {
            holder.titleText.setText(R.string.more);
        } else if (type == 4) {
            holder.letterText.setText(navTitle);
        } else if (type == 1) {
            holder.letterText.setText(R.string.share_nav_conversation);

        } else if (type == 2) {
            // Conversation rows: the name, name colour and avatar are chosen by chat type.
            Conversation item = items.get(position);
            final long id = item.getTargetUid(); // 取得该项的 id

            int chatType = item.getType();
            int attrType = item.getSubType();

            final ItemTag tag = new ItemTag();
            tag.friendId = id;
            tag.chatType = chatType;
            tag.subType = attrType;
            // Chat types 2, 6 and 7 put the group id in the tag and give the name view an empty
            // tag; other types tag it with uid plus "@friend", so uid 42 gives "42@friend".
            if (chatType == 2
                    || chatType == 6
                    || chatType == 7) {
                tag.gid = item.getGid();
                holder.nameText.setTag("");
            } else {
                holder.nameText.setTag(id + "@friend");
            }

            String nick = "";
            String url = "";

            // For chat type 7 the name comes from the public account; its avatar is looked up
            // separately further down.
            if (chatType == 7) {
                PublicAccount publicAccount = PublicAccountLogic.getInstance().getPublicAccount(id);
                if (publicAccount != null) {
                    nick = publicAccount.getName();
                }
                holder.nameText.setTextColor(HiApplication.context.getResources().getColor(R.color.name_color));
                url = null;
            } else {
                LogUtil.d("ConversationListAdapter", "tempFriend == null");
                holder.nameText.setTextColor(Color.BLACK);

                nick = item.getOppositeDisplayName();
                url = item.getAvatarUrl();
                // Types 2 and 6 skip contact lookup because the group name replaces nick below.
                // For other types, the contact supplies nick when nick or url is empty, or always
                // for type 1, and supplies url only if url is still empty.
                if (chatType == 2
                        || chatType == 6) {
                } else if (StringUtils2.isNull(nick) || StringUtils2.isNull(url)
                        || chatType == 1) {
                    Contact2 contact2 = ContactManager3.getInstance().getContact(item.getTargetUid());
                    if (contact2 != null) {
                        nick = contact2.getDisplayName();
                    }
                    if (contact2 != null
                            && StringUtils2.isNull(url)) {
                        url = contact2.getHeadUrl();
                    }
                }
            }

            final long gid = item.getGid();

            if (chatType == 2
                    || chatType == 6) {
                String groupName = item.getGroupName();

                Group group = GroupLogic.getInstance().getGroupLocal(gid);

                // A local group's display name wins over the stored name; the title_activity_group
                // string is used only when there is no local group and the stored name is empty.
                if (group != null) {
                    groupName = group.getDisplayName();
                } else {
                    // 无群名时显示默认标题
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = context.getString(R.string.title_activity_group);
                    }
                }

                // Every branch resets the compound drawables, because a recycled view may still
                // carry the corp icon from an earlier group row.
                if (group != null && group.corpId > 0) {
                    holder.nameText.setCompoundDrawables(null, null, corpFlagIcon, null);
                } else {
                    holder.nameText.setCompoundDrawables(null, null, null, null);
                }
                holder.nameText.setText(groupName);

                // Type 2 passes the group name and an empty avatar id when no group is found; type
                // 6 passes null for both.
                if (chatType == 2) {
                    String avatarId = (group == null ? "" : group.getAvatarUrl());
                    ImageLoader.getInstance().loadGroupAvatar(avatarId, groupName, gid, holder.avatar);
                } else {
                    String avatarId = (group == null ? null : group.getAvatarUrl());
                    ImageLoader.getInstance().loadGroupAvatar(avatarId, null, gid, holder.avatar);
                }
            } else if (chatType == 7) {
                holder.nameText.setCompoundDrawables(null, null, null, null);
                holder.nameText.setText(nick);
                PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(id);
                ImageLoader.getInstance().loadPublicHeadIconDefault(publicAccount != null ? publicAccount.getAvatarUrl() : null, holder.avatar);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
                holder.nameText.setText(nick);
                ImageLoader.getInstance().loadFriendAvatar(url, id, holder.avatar);
            }

            // The click handler reads this tag from the row's root layout.
            holder.rootLayout.setTag(tag);
        } else if (type == 5) {
            // Person rows are always tagged with chat type 1 and show the name and avatar set in
            // loadItemsInBackground, without any further lookup.
            Conversation item = items.get(position);

            final long id = item.getTargetUid(); // 取得该项的 id

            final ItemTag tag = new ItemTag();
            tag.friendId = id;
            tag.chatType = 1;
            holder.nameText.setTag(id + "@friend");

            String nick = item.getOppositeDisplayName();
            String url = item.getAvatarUrl();

            holder.nameText.setCompoundDrawables(null, null, null, null);
            holder.nameText.setText(nick);

            ImageLoader.getInstance().loadFriendAvatar(url, id, holder.avatar);

            holder.rootLayout.setTag(tag);
        }

        return convertView;
    }

    /**
     * Per-row click data; gid stays 0 unless the chat type is 2, 6 or 7, and person rows leave
     * subType and gid at 0.
     */
    public class ItemTag {
        public long friendId;
        public int chatType;
        int subType;
        public long gid;
    }

    static class ViewHolder {
        TextView titleText; // 用于显示标题
        TextView letterText; // 显示分组标题
        RelativeLayout rootLayout;
        SimpleDraweeView avatar; // 显示头像
        TextView nameText; // 显示名字
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? 0 : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 刷新界面数据
     */
    public void refreshItems() {
        // Prunes the assembled list in place through ConversationListAdapter2.removeInvalidItems,
        // then redraws.
        ConversationListAdapter2.removeInvalidItems(items);
        notifyDataSetChanged();
    }

}
