/*
 * Fills a grid of call participants, giving each member an avatar, a label and a tap action chosen
 * from its type. bindAvatar tries four branches in a fixed order: type 1 phone numbers, then
 * external members, then type 4 meeting entries, then every other member, treated as a friend by
 * IM id. Each tap handler opens its detail screen through BaseActivity.getTopActivity() and does
 * nothing when that returns null. For friends, the meeting list given to the constructor decides
 * through isHiboxDeviceMember whether a tap opens a meeting detail screen, looked up by
 * openMeetingDetail, or a friend profile.
 */
package com.baidu.hi.voice.record.detail;


import com.baidu.hi.HiApplication;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.MeetingDetailActivity;
import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.db.MeetingDataManager;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarGridAdapter extends RecyclerView.Adapter {

    /**
     * Holds the two child views found once in createAvatarViewHolder, so binding does not search
     * the layout again.
     */
    static class AvatarViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        SimpleDraweeView avatarView;

        AvatarViewHolder(final View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;

    /**
     * Members shown, one cell per entry in this order; the list is kept as passed, not copied, and
     * position 0 has a special meaning in bindAvatar.
     */
    final List<Member> list;

    /**
     * Meeting records read by isHiboxDeviceMember on each friend-cell tap, so the list must be
     * non-null by then.
     */
    final List<MeetingEntity> meetingEntities;

    AvatarGridAdapter(Context context, final List<Member> member, final List<MeetingEntity> meetingEntityList) {
        inflater = LayoutInflater.from(context);
        list = member;
        meetingEntities = meetingEntityList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return createAvatarViewHolder(parent, viewType);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(
            @NonNull final RecyclerView.ViewHolder holder, final int position) {
        bindAvatar((AvatarViewHolder) holder, position);
    }

    @NonNull
    public AvatarViewHolder createAvatarViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = inflater.inflate(R.layout.voip_record_avatar_grid_flat, parent,
                false);
        final AvatarViewHolder holder = new AvatarViewHolder(view);
        holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.head_img);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        return holder;
    }

    @SuppressLint("RecyclerView")
    public void bindAvatar(@NonNull final AvatarViewHolder holder, final int position) {
        final Member member = list.get(position);
        // Type 1 is tested first, so a type-1 member takes this branch even if isExternal() is
        // also true.
        if (member.getType() == 1) {
            final String otherInfo = member.getOtherInfo();
            // show the last four characters of the number on the avatar
            final String avatarText = otherInfo != null ? (otherInfo.length() > 4 ? otherInfo.substring(otherInfo
                    .length() - 4) : otherInfo)
                    : "";
            // The avatar text is at most four characters: "13812345678" gives "5678", "123" stays
            // "123", and null gives an empty string, while the label below shows the full value.
            ImageLoader.getInstance().loadContactAvatar(holder.avatarView, avatarText, R.drawable.ic_default_headicon1);
            holder.nameView.setText(member.getOtherInfo());
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context activity = BaseActivity.getTopActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, PhoneContactDetail.class);
                        intent.putExtra("phone_contact_detail_phone_key", otherInfo);
                        // This branch sends type key -1, while the external branch sends 1 or 2
                        // depending on the member type.
                        intent.putExtra("phone_contact_detail_type_key", -1);
                        activity.startActivity(intent);
                    }
                }
            });
        } else if (member.isExternal()) {
            // Falls back to getOtherInfo() when StringUtils2 reports the name as null; the chosen
            // text feeds the label and, abbreviated, the avatar.
            final String name = StringUtils2.isNotNull(member.getName()) ? member.getName() : member.getOtherInfo();
            // Default head icon: headicon2 for type 2 and headicon9 for every other external type.
            int temp1 = R.drawable.ic_default_headicon9;
            if(member.getType() == 2) {
                temp1 = R.drawable.ic_default_headicon2;
            }
            final int DefaultResId = temp1;
            final String nickName = NameAbbreviator.abbreviateName(name);
            ImageLoader.getInstance().loadContactAvatar(holder.avatarView, nickName, DefaultResId);
            holder.nameView.setText(name);
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context activity = BaseActivity.getTopActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, PhoneContactDetail.class);
                        // Type 2 is forwarded as type key 2 and every other external type as 1.
                        intent.putExtra("phone_contact_detail_phone_key", member.getOtherInfo());
                        intent.putExtra("phone_contact_detail_type_key",
                                       member.getType() != 2
                                       ? 1
                                       : 2);
                        activity.startActivity(intent);
                    }
                }
            });
        } else if (member.getType() == 4) {
            // Type 4 entries show a fixed meeting image, and getOtherInfo() is passed as the
            // meeting _id on tap.
            ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, holder.avatarView);
            holder.nameView.setText(member.getName());
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BaseBridgeActivity activity = BaseActivity.getTopActivity();
                    if (activity != null) {
                        Map<String, String> param =  new HashMap<>();
                        param.put("_id", member.getOtherInfo());
                        IntentUtil.startActivity(activity, MeetingDetailActivity.class, param);
                    }
                }
            });
        } else {
            ImageLoader.getInstance().loadFriendAvatar(member.getAvatarUrl(), member.getImid(), holder.avatarView);
            // With three or more members, the cell at position 0 is labelled with the
            // multi_conf_me string and opens SelfData on tap; with one or two members it is
            // treated like any other friend.
            if (position == 0 && list.size() > 2) {
                holder.nameView.setText(HiApplication.context.getString(R.string.multi_conf_me));
            } else {
                String name = member.getName();
                // A missing name falls back to the IM id in decimal, e.g. 12345 shows as "12345".
                if (StringUtils2.isNull(name)) {
                    name = String.valueOf(member.getImid());
                }
                holder.nameView.setText(name);
            }

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context context = BaseActivity.getTopActivity();
                    if (context != null) {
                        // Repeats the bind-time test on the captured position, so the label and
                        // the tap target agree.
                        if (position == 0 && list.size() > 2) {
                            context.startActivity(new Intent(context, SelfData.class));
                        } else if (isHiboxDeviceMember(member.getImid())) {
                            openMeetingDetail(context, member.getImid());
                        } else {
                            Intent intent = new Intent(context, FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra("im_id", member.getImid());
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true at the first Hibox device entity whose getImid() equals imId written in
     * decimal, e.g. 12345 against "12345"; an empty list returns false.
     */
    boolean isHiboxDeviceMember(long imId) {
        if (!meetingEntities.isEmpty()) {
            for (MeetingEntity entity : meetingEntities) {
                if (entity.isHiboxDevice() && entity.getImid().equals(imId + "")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the meeting up by IM id inside a TaskExecutor task rather than in the tap handler,
     * then opens MeetingDetailActivity with its id, name, location as address and meeting phone;
     * when no meeting is found the tap has no effect.
     */
    void openMeetingDetail(final Context context, final long imId) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.baidu.hi.entity.MeetingEntity meetingEntity = MeetingDataManager.getInstance().getMeetingByImid(imId);
                if (meetingEntity != null) {
                    Map<String, String> param = new HashMap<>();
                    param.put("_id", String.valueOf(meetingEntity.getId()));
                    param.put("name", meetingEntity.getName());
                    param.put("address", meetingEntity.getLocation());
                    param.put("phone", meetingEntity.getMeetingTel());
                    IntentUtil.startActivity(context, MeetingDetailActivity.class, param);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null member list counts as zero cells.
        return list == null ? 0 : list.size();
    }
}
