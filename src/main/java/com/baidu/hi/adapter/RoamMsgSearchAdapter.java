/*
 * Shows roaming message search results, one row per string map in a SparseArray that is read by
 * index with valueAt, not by key. getView turns a row's fields into a snippet or related-message
 * count, a date, a name and an avatar, and copies the row's ids onto the ViewHolder kept in the
 * row's tag. Single chats are keyed by suid, group and topic chats by gid. Missing names or
 * avatars come from the contact cache or a bind-later call. updateContact, updateGroup and
 * refreshAll patch stored maps in place, and only refreshAll redraws.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.search.logic.HighlightUtil;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

/**
 * 漫游消息搜索结果adapter
 */
public class RoamMsgSearchAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Row data keyed by int; getView, getItem and the update methods all reach rows by index, and
     * appendResults relies on the keys staying in ascending order.
     */
    private SparseArray<HashMap<String, String>> results;
    /**
     * Right-hand flag shown beside the names of rows whose corpId is positive; its bounds are set
     * once in bindData.
     */
    private Drawable flagIcon;
    /*是否需要group头像*/
    private boolean useGroupHeader = false;

    private ListView mListView;

    private Context context;

    /**
     * Built once per inflated row and kept as its tag; besides the child views, it carries the
     * bound row's ids and a copy of its map, overwritten on each bind.
     */
    public static final class ViewHolder {
        TextView displayName;
        TextView memNumView;
        /**
         * 聊天消息展示区（或者，聊天消息“几条相关聊天记录”）:
         */
        TextView messageView;
        /**
         * 时间显示的区域:
         */
        TextView timeView;

        SimpleDraweeView header;

        /**
         * Replaced by a fresh copy of the row map on every bind, so later edits to the stored map
         * don't show up here until the row is bound again.
         */
        public HashMap<String, String> dataCopy = new HashMap<String, String>();

        public String name;
        public String count;
        public String chatId;
        public String query;
        public long imid;
        public int chatType;
        public long msgId2;
        public long baseMsgId;

        @Override
        public String toString() {
            return "ViewHolder [name=" + name + ", count=" + count + ", chatId=" + chatId + ", query=" + query
                    + ", imid=" + imid + ", chatType=" + chatType + ", msgId2=" + msgId2 + ", msgSbmid=" + baseMsgId + "]";
        }

    }

    public RoamMsgSearchAdapter(Context context, SparseArray<HashMap<String, String>> results, ListView listView) {
        // Leaves useGroupHeader false, so group and topic rows show the sender rather than the
        // group.
        this.bindData(context, results);
        this.mListView = listView;
    }

    public RoamMsgSearchAdapter(Context context, SparseArray<HashMap<String, String>> results, boolean useGroupHeader) {
        // Leaves mListView null; with useGroupHeader true, group and topic rows show their own
        // avatar and name.
        this.bindData(context, results);
        this.useGroupHeader = useGroupHeader;
    }

    /**
     * New rows get keys that continue after the largest existing key. For example, 5 existing rows
     * keyed 0 to 4 and 3 new ones take keys 5, 6 and 7. Null maps are skipped but their key is still consumed, so
     * keys can have gaps. This does nothing while no result set is bound, and it does not call
     * notifyDataSetChanged.
     */
    public void appendResults(SparseArray<HashMap<String, String>> results) {
        if (this.results != null) {
            // SparseArray keeps its keys sorted, so the key at the last index is the largest.
            int base = this.results.size() == 0 ? 0 : this.results.keyAt(this.results.size() - 1) + 1;
            for (int i = 0; i < results.size(); i++) {
                HashMap<String, String> data = results.valueAt(i);
                if (data != null) {
                    this.results.append(base + i, data);
                }
            }
        }
    }

    public void clearAll() {
        // Clears the bound array itself, so a result set must be bound first; the SparseArray
        // passed in at construction is emptied too, since it is the same object.
        this.results.clear();
        notifyDataSetChanged();
    }

    public int getResultCount() {
        if (this.results == null) {
            return 0;
        }
        return this.results.size();
    }

    /**
     * Description: return results
     */
    private SparseArray<HashMap<String, String>> getResults() {
        return results;
    }

    private void bindData(Context context, SparseArray<HashMap<String, String>> data) {
        this.context = context;
        this.results = data;
        this.mInflater = LayoutInflater.from(context);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
        // intrinsic size; without them the flag would have zero size.
        flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
        flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return (results == null) ? 0 : results.size();
    }

    @Override
    public Object getItem(int position) {
        // position is an index into the array, not a key, which keeps getItem correct when keys
        // have gaps.
        return results == null ? null : results.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_search, null);
            holder.displayName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.memNumView = (TextView) convertView.findViewById(R.id.tv_memNum);
            holder.messageView = (TextView) convertView.findViewById(R.id.tv_message);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_lastMessageTime);
            holder.header = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> data = results.valueAt(position);
        holder.dataCopy = new HashMap<String, String>(data);

        String count = data.get("count");
        // Every row map needs a numeric type: 0 is a single chat, 1 a group and 2 a topic,
        // following the branches below; a missing value throws.
        int type = Integer.valueOf(data.get("type"));
        String avatar_url = data.get("head");
        String display_name = data.get("name");

        /*
         * 聊天消息的搜索结果处理:
         * 1.显示聊天消息
         * 2.显示时间
         */
        if ("1".equals(count)) {
            // A count of 1 means a single hit: its msgTime, s_msgid2 and s_basemsgid must be
            // numeric, and msgTime goes to formatTime as is, with no scaling.
            String msgTime = data.get("msgTime");
            String msgId2 = data.get("s_msgid2");
            String baseMsgId = data.get("s_basemsgid");

            String message = data.get("body");
            holder.msgId2 = Long.parseLong(msgId2);
            holder.baseMsgId = Long.parseLong(baseMsgId);
            holder.messageView.setText(HighlightUtil.parseHighlight(message));
            // 设置时间
            holder.timeView.setText(DateUtil.formatTime(Long.parseLong(msgTime), "yyyy-MM-dd"));
        } else {
            // Any other count is placed into the related-messages string, and the time is cleared
            // so a recycled row shows none.
            String msgCnt = String.format(context.getString(R.string.roam_msg_search_related_msg), count);
            holder.messageView.setText(msgCnt);
            holder.timeView.setText("");
        }
        holder.chatType = type;
        /*
         * 单聊消息的搜索结果处理:
         * 1.单聊对方的名称
         * 2.头像
         */
        if (type == 0) {
            holder.memNumView.setText("");
            // Single chats never show the corporate flag, so any flag left on a recycled row is
            // removed.
            holder.displayName.setCompoundDrawables(null, null, null, null);

            String imidStr = data.get("suid");
            long imId = Long.valueOf(imidStr);
            holder.imid = imId;

            if (!TextUtils.isEmpty(display_name)) {
                holder.displayName.setText(display_name);
            }

            if (!TextUtils.isEmpty(avatar_url)) {
                loadAvatar(imId, avatar_url, holder.header);
            }
            /*
             *当联系人不是一个朋友时，如果查询不到名字和头像，监听用户信息，再刷新
			 */
            if (TextUtils.isEmpty(avatar_url) || TextUtils.isEmpty(display_name)) {
                // If either the name or the avatar is missing, the cached contact supplies both;
                // failing that, bindAvatarName is given both views to fill for this imId.
                Contact2 contact = ContactManager3.getInstance().getContact(imId);
                if (contact != null) {
                    holder.displayName.setText(contact.getDisplayName());
                    loadAvatar(imId, contact.avatar, holder.header);
                } else {
                    ContactLogic.getInstance().bindAvatarName(holder.header, holder.displayName, imId, "friends");
                }
            }
            holder.chatId = imidStr;

        }
        /*
         * 群聊/论坛 消息的搜索结果处理:
         * 1.群名称
         * 2.头像
         * 3.群人数(置为空串)
         */
        else if (type == 1 || type == 2) {

            holder.memNumView.setText("");
            String groupId = data.get("gid");
            long chatId = Long.parseLong(groupId);
            holder.imid = chatId;
            holder.chatId = groupId;
            String corpId = data.get("corpId");

            boolean isGroup = type == 1;
            // The flag appears only for a corpId above zero; an empty, zero or negative corpId
            // clears it, and a non-numeric corpId throws.
            if (TextUtils.isEmpty(corpId)) {
                holder.displayName.setCompoundDrawables(null, null, null, null);
            } else {
                if (Integer.parseInt(corpId) > 0) {
                    holder.displayName.setCompoundDrawables(null, null, flagIcon, null);
                } else {
                    holder.displayName.setCompoundDrawables(null, null, null, null);
                }
            }
            /*是否使用群头像*/
            if (useGroupHeader) {
                // Type 1 loads a group avatar that also takes the name; type 2 loads a topic
                // avatar by gid.
                if (isGroup) {
                    loadAvatarWithName(Long.parseLong(groupId), avatar_url, display_name, holder.header);
                } else {
                    loadHeadIcon(holder.header, Long.parseLong(groupId), avatar_url);
                }
                holder.displayName.setText(display_name);
            } else {
                // Without group headers, the row shows the message sender given by the from key.
                // It uses the row's fromName and fromHead when both are present, else the cached
                // contact, else a bind-later call.
                String sport = data.get("from");
                String fromHead = data.get("fromHead");
                String fromName = data.get("fromName");
                if (!TextUtils.isEmpty(fromHead) && !TextUtils.isEmpty(fromName)) {
                    holder.displayName.setText(fromName);
                    loadAvatar(Long.parseLong(sport), fromHead, holder.header);
                } else {
                    Contact2 contact = ContactManager3.getInstance().getContact(Long.valueOf(sport));
                    if (contact != null) {
                        holder.displayName.setText(contact.getDisplayName());
                        loadAvatar(Long.parseLong(sport), contact.avatar, holder.header);
                    } else {
                        ContactLogic.getInstance().bindAvatarName(holder.header, holder.displayName, Long.valueOf(sport), "friends");
                    }
                }
            }
        }
        // Name, count and query are copied for every type, after the type-specific fields.
        holder.name = display_name;
        holder.count = count;
        holder.query = data.get("query");
        return convertView;
    }

    private void loadAvatar(long imId, String avatar_url, SimpleDraweeView header) {
        ImageLoader.getInstance().loadFriendAvatar(avatar_url, imId, header);
    }

    private void loadAvatarWithName(long groupId, String avatar_url, String name, SimpleDraweeView header) {
        ImageLoader.getInstance().loadGroupAvatar(avatar_url, name, groupId, header);
    }

    private void loadHeadIcon(SimpleDraweeView headIconImage, long gid, String iconUrl) {
        ImageLoader.getInstance().loadTopicAvatar(iconUrl, gid, headIconImage);
    }

    /**
     * Synchronized with updateContact and refreshAll. Only the first row whose gid equals group.id
     * is patched. A nonzero corpId always overwrites, while head and name are added only when the
     * key is absent, so a present but empty value stays.
     */
    public synchronized boolean updateGroup(Group group) {
        if (group == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> results = getResults();
        if (results == null) {
            return false;
        }
        for (int i = 0; i < results.size(); i++) {
            // Rows are looked up by index i, which lines up with the display index.
            HashMap<String, String> map = results.valueAt(i);
            if (map == null) {
                continue;
            }
            String cId = map.get("gid");
            if (!TextUtils.isEmpty(cId) && Long.parseLong(cId) == group.id) {
                LogUtil.i("MoreRoamMsgSearchAdapter", "notifyRoamMsgGroupDataChange::找到了");
                if (group.corpId != 0) {
                    map.put("corpId", String.valueOf(group.corpId));
                }
                if (!map.containsKey("head")) {
                    map.put("head", group.getAvatarUrl());
                }
                if (!map.containsKey("name")) {
                    map.put("name", group.getDisplayName());
                }
                // map is the object already stored at index i, so this only rewrites the same
                // entry.
                results.setValueAt(i, map);
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same pattern as updateGroup, keyed on suid against contact.imId and without
     * corpId: it stops at the first matching row and fills only absent name and head keys. Neither
     * update method calls notifyDataSetChanged.
     */
    public synchronized boolean updateContact(Contact2 contact) {
        if (contact == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> results = getResults();
        if (results == null) {
            return false;
        }
        for (int i = 0; i < results.size(); i++) {
            HashMap<String, String> map = results.valueAt(i);
            if (map == null) {
                continue;
            }
            String cId = map.get("suid");
            if (!TextUtils.isEmpty(cId) && Long.parseLong(cId) == contact.imId) {
                LogUtil.i("MoreRoamMsgSearchAdapter", "notifyRoamMsgDoubleDataChange::找到了");
                if (!map.containsKey("name")) {
                    map.put("name", contact.getDisplayName());
                }
                if (!map.containsKey("head")) {
                    map.put("head", contact.getAvatarUrl());
                }
                results.setValueAt(i, map);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies every contact and then every group, empties both caller lists afterwards and redraws
     * once at the end; the return value is always true, whether or not any row matched.
     */
    public synchronized boolean refreshAll(List<Contact2> contactList, List<Group> groupList) {
        if (contactList != null && contactList.size() > 0) {
            for (int i = 0; i < contactList.size(); i++) {
                updateContact(contactList.get(i));
            }
            contactList.clear();
        }
        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                updateGroup(groupList.get(i));
            }
            groupList.clear();
        }
        notifyDataSetChanged();
        return true;
    }

}
