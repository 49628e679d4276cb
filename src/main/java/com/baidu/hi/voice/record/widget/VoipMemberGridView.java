/*
 * Shows a title over member avatars laid out in horizontal rows. setList copies the given members
 * and calls populateMembers, which splits them into balanced rows of at most five and inflates one
 * member layout per entry. The label and avatar source for each member depend on its type and its
 * external flag. The avatar size, gap and name-visibility setters take effect only on the next
 * populateMembers run.
 */
package com.baidu.hi.voice.record.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话成员头像网格控件
 */
public class VoipMemberGridView extends FrameLayout {

    private TextView title;
    private LinearLayout membersLayout;
    private List<Member> list;
    private boolean showName = true;
    /**
     * Sizes are in dp and are converted to pixels for each avatar when the rows are built.
     */
    private int avatarWidthDp = 42;
    private int avatarGapDp = 13;

    public VoipMemberGridView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VoipMemberGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setAvatarWidthDp(int avatarWidthDp) {
        this.avatarWidthDp = avatarWidthDp;
    }

    public void setAvatarGapDp(int avatarGapDp) {
        this.avatarGapDp = avatarGapDp;
    }

    public void setShowName(boolean showName){
        this.showName = showName;
    }

    @SuppressLint("WrongViewCast")
    private void init(Context context) {
        // Inflates the layout into this view; title and members must exist in it for the casts
        // below to work.
        inflate(context, R.layout.voip_record_avatar_grid, this);
        list = new ArrayList<>();
        title = (TextView) findViewById(R.id.title);
        membersLayout = (LinearLayout) findViewById(R.id.members);
    }

    public void setTitle(String titleString) {
        title.setText(titleString);
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the grid. A null argument
     * throws from the ArrayList copy after the current list has already been cleared.
     */
    public void setList(List<Member> list) {
        this.list.clear();
        List<Member> memberList = new ArrayList<>(list);
        this.list.addAll(memberList);
        populateMembers();
    }

    private void populateMembers() {

        membersLayout.removeAllViews();
        if (list == null || list.size() == 0) {
            return;
        }

        int lines;

        // The number of rows is the member count divided by 5, rounded up: 7 members give 2 rows,
        // and 10 members also give 2.
        if (list.size() % 5 == 0) {
            lines = list.size() / 5;
        } else {
            lines = list.size() / 5 + 1;
        }

        if (lines == 0) {
            return;
        }

        int everySize;

        // The per-row count is the size divided by the rows, rounded up, which keeps rows
        // balanced. For example, 7 members in 2 rows gives 4 per row, laid out as 4 + 3, and 6
        // members give two rows of 3 rather than 5 + 1.
        if (list.size() % lines == 0) {
            everySize = list.size() / lines;
        } else {
            everySize = list.size() / lines + 1;
        }


        LinearLayout linearLayout = null;

        for (int i = 0; i < list.size(); i++) {
            // A new row starts at each multiple of everySize; because i starts at 0, a row exists
            // before the first member is added.
            if (i % everySize == 0) {
                linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams
                        = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
                membersLayout.addView(linearLayout);
            }
            // member view
            LinearLayout memberView = (LinearLayout) View.inflate(getContext(), R.layout.voip_record_member, null);
            if (linearLayout != null) {
                linearLayout.addView(memberView);
            }
            // data set
            Member member = list.get(i);
            TextView name = (TextView) memberView.findViewById(R.id.name);
            SimpleDraweeView avatar = (SimpleDraweeView) memberView.findViewById(R.id.avatar);
            LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams) avatar.getLayoutParams();
            // The avatar is square, with the gap applied on both sides, so neighbouring avatars
            // are twice avatarGapDp apart.
            avatarLayoutParams.width = ToastUtil.dip2px(avatarWidthDp);
            avatarLayoutParams.height = ToastUtil.dip2px(avatarWidthDp);
            avatarLayoutParams.leftMargin = ToastUtil.dip2px(avatarGapDp);
            avatarLayoutParams.rightMargin = ToastUtil.dip2px(avatarGapDp);
            // The decode size matches the avatar's on-screen pixel size.
            ResizeOptions resizeOption = new ResizeOptions(avatarLayoutParams.width, avatarLayoutParams.height);
            if(showName){
                name.setVisibility(VISIBLE);
            }else{
                name.setVisibility(GONE);
            }
            // Type 1 uses otherInfo as its label and passes its last four characters to the avatar
            // loader, or the whole value when shorter; for example, "abcdefg" yields "defg", and a
            // null value yields an empty string.
            if (member.getType() == 1) {
                String nickName = member.getOtherInfo();
                name.setText(member.getOtherInfo());

                if (nickName != null) {
                    nickName = nickName.length() >= 4 ? nickName.substring(nickName.length() - 4) : nickName;
                } else {
                    nickName = "";
                }
                ImageLoader.getInstance().loadContactAvatarInternal(avatar, nickName, R.drawable.ic_default_headicon1,
                        resizeOption);

            } else if (member.isExternal()) {
                // External members use the name, or otherInfo when the name is empty, both for the
                // label and for the abbreviated avatar text. Type 2 gets its own default icon.
                name.setText(StringUtils2.isNotEmpty(member.getName()) ? member.getName() : member.getOtherInfo());
                int defaultIcon = member.getType() == 2 ? R.drawable.ic_default_headicon2
                        : R.drawable.ic_default_headicon9;
                String nickName;
                nickName = StringUtils2.isNotEmpty(member.getName()) ? member.getName() : member.getOtherInfo();
                nickName = NameAbbreviator.abbreviateName(nickName);
                ImageLoader.getInstance().loadContactAvatarInternal(avatar, nickName, defaultIcon, resizeOption);

            } else {
                // Type 4 uses a fixed drawable instead of a remote avatar.
                if (member.getType() == 4) {
                    name.setText(member.getName());
                    ImageLoader.getInstance().loadResourceImageWithSize(R.drawable.meeting_head, avatar, resizeOption);
                } else {
                    String roomName = member.getName();
                    // When isNull reports the name as missing, the imid is shown as the label
                    // instead.
                    if (StringUtils2.isNull(roomName)) {
                        roomName = String.valueOf(member.getImid());
                    }
                    name.setText(roomName);
                    ImageLoader.getInstance().loadFriendAvatarWithSize(member.getAvatarUrl(),
                            member.getImid(), resizeOption, avatar);
                }
            }
        }
    }

}
