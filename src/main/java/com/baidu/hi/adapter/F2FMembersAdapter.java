/*
 * Shows face-to-face members as recycled rows of avatar and name, taken from a list of
 * F2FMembersEntity. setData only swaps the list, so the view refreshes after notifyDataSetChanged.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class F2FMembersAdapter extends BaseAdapter {
    private final Context context;
    private List<F2FMembersEntity> data;

    public F2FMembersAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<F2FMembersEntity> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list shows no rows, so getView is reached only once data has been set.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data == null ? null : data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position itself serves as the row id.
        return arg0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (null == convertView) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.face_to_face_members_item, null);
            holder = new MemberViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.user_head);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        F2FMembersEntity entity = data.get(position);
        final long uid = entity.getUid();
        String userName = entity.getUsername();
        final String iconMd5 = entity.getAvatarMd5();
        // An empty name clears the text view.
        if (StringUtils2.isNotEmpty(userName)) {
            holder.nameText.setText(userName);
        } else {
            holder.nameText.setText("");
        }
        // An md5 that is empty or the literal text "null" falls back to the
        // default_headicon_online drawable. Otherwise the avatar file name is the md5 plus ".jpg",
        // loaded for this uid.
        if (StringUtils2.isNotEmpty(iconMd5) && !iconMd5.equals("null")) {
            String imageName = iconMd5 + ".jpg";
            ImageLoader.getInstance().loadFriendAvatar(imageName, uid, holder.avatarView);
        } else {
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.default_headicon_online, holder.avatarView);
        }
        return convertView;
    }

    class MemberViewHolder {
        TextView nameText;
        SimpleDraweeView avatarView;

    }
}
