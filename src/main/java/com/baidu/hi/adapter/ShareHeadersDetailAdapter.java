/*
 * Lists each selected conversation target as a row with an avatar and a name, built once from a
 * SparseArray mapping a type key to ids and flattened in ascending key order. Binding loads the
 * head through HeadImageHelper and takes the name from ConversationLogic. For types 2 and 6 it
 * adds an icon to the right of the name when the group has a positive corpId. Row clicks go to an
 * optional ItemClickListener, which receives the view, type, id and current position.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.HeadImageHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ShareHeadersDetailAdapter extends RecyclerView.Adapter {
    private final List<DetailItem> items = new ArrayList<>();
    /**
     * Read at bind time, so it must be set before rows are bound; rows bound earlier get no click
     * handler until they are bound again.
     */
    ItemClickListener listener;
    private final Context context;

    public ShareHeadersDetailAdapter(Context context, SparseArray<List<Long>> selected) {
        this.context = context;
        // Each id in a key's list becomes one row, so an id listed under two keys gives two rows;
        // the flattening matches ShareHeaderAdapter.
        for (int i = 0; i < selected.size(); i++) {
            for (long id : selected.valueAt(i)) {
                items.add(new DetailItem(selected.keyAt(i), id));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindDetail((DetailViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createDetailViewHolder(parent, viewType);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    public DetailViewHolder createDetailViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.share_multi_dialog_headers_detail_item, null);
        return new DetailViewHolder(view);
    }

    public void bindDetail(@NonNull DetailViewHolder holder, int position) {
        final int type = items.get(position).getType();
        final long id = items.get(position).getImid();
        HeadImageHelper.loadHead(type, id, holder.header);
        // The drawable is loaded again on every bind. setBounds is required because
        // setCompoundDrawables draws with the drawable's own bounds, and with empty bounds the
        // icon would not show.
        Drawable drawable = context.getResources().getDrawable(R.drawable.icon_qiye);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        String nickname = ConversationLogic.getInstance().getConversationName(type, id);
        // Without this, appending the space to a null name would display the text "null ".
        if (nickname == null) nickname = "";
        // Cleared before the switch because holders are recycled and may still carry the icon from
        // an earlier group row.
        holder.nickname.setCompoundDrawables(null, null, null, null);
        switch (type) {
            case 2:
            case 6:
                Group group = GroupLogic.getInstance().getGroup(id);
                // Both branches append one trailing space, so a name of Team is shown as "Team ".
                nickname += " ";
                // When the group is null, and for non-group types, no compound drawable is
                // shown.
                if (group != null) {
                    // 企业群在名称右侧显示企业图标
                    if (group.corpId > 0) {
                        holder.nickname.setCompoundDrawables(null, null, drawable, null);
                    } else {
                        holder.nickname.setCompoundDrawables(null, null, null, null);
                    }
                }
                break;
            default:
                nickname += " ";
                break;
        }
        holder.nickname.setText(nickname);
        View itemView = holder.itemView;
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects moves made since binding,
                    // while type and id stay as captured at bind.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, type, id, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callback for row taps, given the tapped row view, the row's type and id, and its layout
     * position.
     */
    public interface ItemClickListener {
        void onItemClick(View itemView, int type, long id, int position);
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {
        final TextView nickname;
        final SimpleDraweeView header;

        DetailViewHolder(View itemView) {
            super(itemView);
            nickname = itemView.findViewById(R.id.dialog_data_nickname);
            header = itemView.findViewById(R.id.dialog_data_head_img);
        }
    }

    /**
     * Immutable type and id pair from the selection map, one per row.
     */
    class DetailItem {

        private final int type;
        private final long imid;

        DetailItem(int type, long imid) {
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
