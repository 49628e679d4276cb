/*
 * Lists group search results in a RecyclerView, each result a map of string fields held in a
 * SparseArray. Rows are bound by index through valueAt, so they appear in the SparseArray's
 * ascending key order rather than in insertion order. Each bind parses the row's fields,
 * highlights the name, loads an avatar and fills a second line with either the alias ID or the
 * description, depending on the match level. The constraint on the name view is reset on every
 * bind. A row click reports the bound position and map to the supplied ItemClickListener.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Group;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.search.logic.HighlightUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

public class GroupListAdapter extends RecyclerView.Adapter {

    /**
     * Indexed by position through valueAt, while addItems merges by key. A null array gives a
     * count of 0, and addItems and clearItems then do nothing.
     */
    private final SparseArray<HashMap<String, String>> items;
    private final ItemClickListener<HashMap<String, String>> itemEvent;
    final Context context;

    public GroupListAdapter(Context context, SparseArray<HashMap<String, String>> items, ItemClickListener<HashMap<String, String>> itemEvent) {
        this.context = context;
        this.items = items;
        this.itemEvent = itemEvent;
    }

    @NonNull
    public GroupViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Called by onCreateViewHolder; every row uses the same layout whatever the view type.
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.add_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((GroupViewHolder) holder, position);
    }

    public void bindItem(@NonNull GroupViewHolder holder, int position) {
        holder.bindData(position, items.valueAt(position), itemEvent);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so an id follows a row's place in the list, not its group.
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * 获取Item。
     *
     * @return Item的个数
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 调用该函数来追加个数据
     *
     * @param items 要追加的数据列表
     */
    public void addItems(SparseArray<HashMap<String, String>> items) {
        // Entries whose key already exists are overwritten rather than duplicated. The adapter
        // sends no change notification here or in clearItems, so the caller must notify the
        // RecyclerView after either.
        if (this.items != null) {
            for (int i = 0; i < items.size(); i++) {
                this.items.put(items.keyAt(i), items.get(items.keyAt(i)));
            }
        }
    }

    /**
     * 清空items
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView avatarView;
        final TextView groupName;
        final TextView descView;
        final TextView memberNumView;

        GroupViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            groupName = itemView.findViewById(R.id.tv_name);
            descView = itemView.findViewById(R.id.tv_desc);
            memberNumView = itemView.findViewById(R.id.tv_num);
        }

        /**
         * _id, type and match_level must be present and numeric, or parsing throws. member_num is
         * optional: when it is missing or not numeric, num stays 0 and the member count is hidden.
         */
        void bindData(int position, final HashMap<String, String> item, final ItemClickListener<HashMap<String, String>> itemEvent) {
            int type;
            long id;
            String aliasID;
            String name;
            String desc;
            String picMD5;
            int matchLevel;
            int num = 0;
            id = Long.parseLong(item.get("_id"));
            aliasID = item.get("alias_id");
            name = item.get("group_name");
            picMD5 = item.get("picmd5");
            type = Integer.parseInt(item.get("type"));
            desc = item.get("desc");
            matchLevel = Integer.parseInt(item.get("match_level"));
            if (StringUtils2.isNumeric(item.get("member_num"))) {
                num = Integer.parseInt(item.get("member_num"));
            }

            SpannableStringBuilder nameSpannableString = HighlightUtil.parseHighlight(name);
            groupName.setText(nameSpannableString);

            if (num > 0) {
                memberNumView.setVisibility(View.VISIBLE);
                memberNumView.setText(context.getString(R.string.topic_member_num, num));
            } else {
                memberNumView.setVisibility(View.GONE);
            }

            //头像
            avatarView.setTag(R.id.tag_imageview_id, id);
            // toString drops the highlight spans, so the group avatar is loaded with the plain
            // name text.
            String icon = Group.normalizeAvatarPath(picMD5);
            // type 为 1 时按群名加载头像
            if (type == 1) {
                ImageLoader.getInstance().loadGroupAvatar(icon, nameSpannableString.toString(), id, avatarView);
            } else {
                ImageLoader.getInstance().loadTopicAvatar(icon, id, avatarView);
            }

            //解决转换View时，一些情况下显示问题
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) groupName.getLayoutParams();
            // Holders are recycled, and an earlier bind may have anchored the name to the row's
            // bottom. Clearing the anchor first means only the branches below that hide the
            // description re-apply it.
            params.bottomToBottom = View.NO_ID;
            groupName.setLayoutParams(params);

            SpannableStringBuilder aliasSpannableString = HighlightUtil.parseHighlight(aliasID);

            // Integer division groups match levels by hundreds. For example, 150 gives 1 and shows
            // the alias line, while 250 or 50 gives 2 or 0 and shows the description.
            switch (matchLevel/100) {
                case 1:
                    if (StringUtils2.isNotEmpty(aliasID)) {
                        SpannableStringBuilder spannableString = new SpannableStringBuilder("\u7fa4\u53f7\u7801\uff1a");
                        spannableString.append(aliasSpannableString);
                        descView.setText(spannableString);
                        descView.setVisibility(View.VISIBLE);
                    } else {
                        //解决转换View时，一些情况下显示问题
                        ConstraintLayout.LayoutParams tempParams = (ConstraintLayout.LayoutParams) groupName.getLayoutParams();
                        // With no second line, the name is anchored to the row's bottom so it does
                        // not sit at the top of an otherwise empty row.
                        tempParams.bottomToBottom = itemView.getId();
                        groupName.setLayoutParams(tempParams);
                        descView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    //展示 desc
                    if (StringUtils2.isNotEmpty(desc)) {
                        descView.setText(desc);
                        descView.setVisibility(View.VISIBLE);
                    } else {
                        ConstraintLayout.LayoutParams tempParams = (ConstraintLayout.LayoutParams) groupName.getLayoutParams();
                        tempParams.bottomToBottom = itemView.getId();
                        groupName.setLayoutParams(tempParams);
                        descView.setVisibility(View.GONE);
                    }
                    break;
            }

            // A new listener is set on every bind and captures the position and map as they were
            // at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemEvent.onItemClick(position, item);
                }
            });
        }
    }
}
