/*
 * Displays a mixed list of search records in a RecyclerView, giving each record a holder class
 * picked from its title string. getItemViewType turns the title into an int, and
 * createItemViewHolder uses that int to choose both the layout and the holder. onBindViewHolder
 * routes through BaseItemHolder.bind, which wires the click callback and then lets the subclass
 * fill the name and avatar from the record's params map. The adapter owns the items list: setData
 * replaces it wholesale and removeItem drops one match, and both refresh the whole list rather
 * than single rows.
 */
package com.baidu.hi.search;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.search.logic.HighlightUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {
    /**
     * Receives every row click for all holders; it is handed to each bind call rather than kept
     * inside the holders.
     */
    private final ItemClickListener clickListener;
    /**
     * The adapter's own copy of the records; positions from RecyclerView index straight into it,
     * so it must not be changed without a notify call.
     */
    private final List<SearchRecord> items = new ArrayList<>();

    public SearchResultAdapter(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public @NonNull
    BaseItemHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Types 4, 5 and 7 (the group, searched-group and friend holders, all NameAvatarHolder
        // subclasses) use item_global_recent; every other type uses item_global_fresco_recent.
        switch (viewType) {
            case 4:
            case 5:
            case 7:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_recent, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_fresco_recent, parent, false);
                break;
        }
        BaseItemHolder holder;
        // Any type without its own case falls to EappViewHolder, so besides 1 (eapp or
        // unrecognised title) the topic types 2 and 3 also render as eapp rows.
        switch (viewType) {
            case 4:
                holder = new GroupViewHolder(v);
                break;
            case 5:
                holder = new SearchGroupViewHolder(v);
                break;
            case 6:
                holder = new PublicViewHolder(v);
                break;
            case 7:
                holder = new FriendViewHolder(v);
                break;
            case 8:
                holder = new StaffViewHolder(v);
                break;
            case 9:
                holder = new MeetingViewHolder(v);
                break;
            case 10:
                holder = new PhoneContactViewHolder(v);
                break;
            default:
                holder = new EappViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders built by
        // createItemViewHolder, all of which extend BaseItemHolder.
        bindItemViewHolder((BaseItemHolder) holder, position);
    }

    public void bindItemViewHolder(@NonNull BaseItemHolder holder, int position) {
        // The record is looked up from items at bind time, so the row always shows whatever sits
        // at that position now.
        holder.bind(getItem(position), clickListener, position);

    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // A switch on a null String throws NullPointerException, so every record must carry a
        // title; for example "type_friends" gives 7, while "type_eapp" or any unknown title gives
        // 1.
        String match_type = getItem(position).getTitle();
        int viewType;
        switch (match_type) {
            case "type_topics":
                viewType = 2;
                break;

            case "type_search_topics":
                viewType = 3;
                break;

            case "type_groups":
                viewType = 4;
                break;
            case "type_search_groups":
                viewType = 5;
                break;
            case "type_public":
                viewType = 6;
                break;
            case "type_friends":
                viewType = 7;
                break;
            case "type_staffs":
                viewType = 8;
                break;
            case "type_meetings":
                viewType = 9;
                break;
            case "type_hi_phone_contact":
                viewType = 10;
                break;
            case "type_eapp":
            default:
                viewType = 1;
                break;
        }

        return viewType;
    }

    private SearchRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(List<SearchRecord> searchRecordList) {
        items.clear();
        // Copies the caller's list, so later changes to searchRecordList don't reach the adapter;
        // a null list throws NullPointerException after items has already been cleared.
        items.addAll(new ArrayList<>(searchRecordList));
        notifyDataSetChanged();
    }

    public List<SearchRecord> getData() {
        // Returns a copy, so callers can't change items without going through setData or
        // removeItem.
        return new ArrayList<>(items);
    }

    /**
     * Removes only the first record whose params GlobalSearchLogic.updateMatchingRecords reports
     * as matching the given record's params; if none match, the list stays as it was and no
     * refresh is sent.
     */
    public void removeItem(@NonNull SearchRecord recordToRemove) {
        Iterator<SearchRecord> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (GlobalSearchLogic.updateMatchingRecords(iterator.next().getParams(), recordToRemove.getParams())) {
                iterator.remove();
                notifyDataSetChanged();
                // Leaving the loop right after the removal means later records that would also
                // match stay in place.
                break;
            }
        }
    }

    /**
     * Called with the clicked record and its holder, so the receiver can use the row's views as
     * well as its data.
     */
    public interface ItemClickListener {
        void onItemClick(SearchRecord recentEntity, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Looks up the name text and avatar views for the eapp, public, staff, phone-contact and
     * meeting rows, all of which are inflated from item_global_fresco_recent.
     */
    static abstract class TextAvatarHolder extends BaseItemHolder {
        final TextView nameView;
        final SimpleDraweeView avatarView;

        TextAvatarHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_name);
            avatarView = itemView.findViewById(R.id.image_avatar);
        }
    }

    /**
     * The same two view lookups for the group, searched-group and friend rows, which are inflated
     * from item_global_recent.
     */
    static abstract class NameAvatarHolder extends BaseItemHolder {
        final TextView nameView;
        final SimpleDraweeView avatarView;

        NameAvatarHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_name);
            avatarView = itemView.findViewById(R.id.image_avatar);
        }
    }

    /**
     * Base of every row holder: bind does the shared click wiring and bindContent does the
     * per-type filling.
     */
    static abstract class BaseItemHolder extends RecyclerView.ViewHolder {

        BaseItemHolder(View itemView) {
            super(itemView);
        }

        void bind(final SearchRecord searchRecord, final ItemClickListener listener, int position) {
            // A new listener is set on every bind because holders are recycled; it captures this
            // bind's record, so a click reports the row currently shown rather than an earlier
            // one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(searchRecord, BaseItemHolder.this);
                }
            });
            // Runs after the click wiring; subclasses only need to set the name and avatar.
            bindContent(searchRecord, listener, position);
        }

        abstract void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position);
    }

    static class EappViewHolder extends TextAvatarHolder {
        EappViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, final ItemClickListener listener, int position) {
            // Both values come from the record's params; the logo string goes to the eapp icon
            // loader unchanged.
            String eapp_name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "name");
            String imgUrl = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "logo");
            nameView.setText(eapp_name);
            ImageLoader.getInstance().loadEappIcon(imgUrl, avatarView);
        }
    }

    static class GroupViewHolder extends NameAvatarHolder {
        GroupViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            String remark = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "remark");
            String group_name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "group_name");
            // "_id" must hold a numeric string, otherwise Long.parseLong throws
            // NumberFormatException and binding fails.
            long gid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "_id"));
            String typeStr = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "type");
            // A missing or non-numeric "type" counts as 2, the case that passes the display name
            // to the avatar loader; for example "3" gives 3 and a null name.
            int type = StringUtils2.isNumeric(typeStr) ?
                Integer.parseInt(typeStr) : 2;

            // The remark takes precedence over the group name for the label.
            if (StringUtils2.isNotEmpty(remark)) {
                nameView.setText(remark);
            } else if (StringUtils2.isNotEmpty(group_name)) {
                nameView.setText(group_name);
            }

            String avatarTag = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "head");
            // The tag is normalised the same way as in SearchGroupViewHolder, but here it comes
            // from "head" rather than "picmd5".
            avatarTag = Group.normalizeAvatarPath(avatarTag);
            String orgGroupName = Group.getDisplayName(remark, group_name);

            // 1001 为群助手
            if (gid == 1001L) {
                ImageLoader.getInstance().loadResourceImageDefault(R.drawable.ic_conversation_assistant, avatarView);
            } else if (type == 2) {
                ImageLoader.getInstance().loadGroupAvatar(avatarTag, orgGroupName, gid, avatarView);
            } else {
                ImageLoader.getInstance().loadGroupAvatar(avatarTag, null, gid, avatarView);
            }
        }
    }

    static class SearchGroupViewHolder extends NameAvatarHolder {
        SearchGroupViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            // Only the toString() of HighlightUtil's parsed name is kept, and that string serves
            // both as the label and as the name given to the avatar loader.
            String group_name = HighlightUtil.parseHighlight(GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "group_name")).toString();
            String typeStr = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "type");
            // Here a missing or non-numeric type defaults to 1, not 2 as in GroupViewHolder, and
            // type 1 is the case that passes the name to the avatar loader.
            int type = StringUtils2.isNumeric(typeStr) ?
                Integer.parseInt(typeStr) : 1;
            // As in GroupViewHolder, a non-numeric "_id" makes parseLong throw.
            long gid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "_id"));

            if (StringUtils2.isNotEmpty(group_name)) {
                nameView.setText(group_name);
            }
            String avatarTag = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "picmd5");
            avatarTag = Group.normalizeAvatarPath(avatarTag);

            // 1001 为群助手
            if (gid == 1001L) {
                ImageLoader.getInstance().loadResourceImageDefault(R.drawable.ic_conversation_assistant, avatarView);
            } else if (type == 1) {
                ImageLoader.getInstance().loadGroupAvatar(avatarTag, group_name, gid, avatarView);
            } else {
                ImageLoader.getInstance().loadGroupAvatar(avatarTag, null, gid, avatarView);
            }
        }
    }

    static class FriendViewHolder extends NameAvatarHolder {
        FriendViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            // Unlike the other fields, "_id" is read with a plain get, so a missing key passes
            // null to parseLong, which throws NumberFormatException.
            final long friendId = Long.parseLong(searchRecord.getParams().get("_id"));
            String headMd5 = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "head_md5");
            String monicName = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "monickername");
            String staffDetail = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "staff_detail");
            String nickname = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "nickname");
            String baiduid = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "baiduid");
            loadAvatar(friendId, headMd5);
            resolveName(monicName, staffDetail, nickname, baiduid);
        }

        /**
         * @param monickername UI名称
         * @param staffDetail  公司内部员工姓名
         * @param nickname     昵称
         * @param baiduid      user name
         */
        private void resolveName(String monickername, String staffDetail, String nickname, String baiduid) {
            String friend_name;
            // Order of preference is monicker name, then staff name, then nickname, then baiduid,
            // which is used even when empty; for example empty monicker and staff names with
            // nickname "Ann" show "Ann".
            if (StringUtils2.isNotEmpty(monickername)) {
                friend_name = monickername;
            } else {
                if (StringUtils2.isNotEmpty(staffDetail)) {
                    friend_name = staffDetail;
                } else if (StringUtils2.isNotEmpty(nickname)) {
                    friend_name = nickname;
                } else {
                    friend_name = baiduid;
                }
            }
            nameView.setText(friend_name);
        }

        private void loadAvatar(long uid, String headMd5) {
            String url;
            // For the signed-in user the avatar source is AccountManager's current user head
            // instead of the record's head_md5.
            if (AccountManager.getInstance().getCurrentImid() == uid) {
                url = AccountManager.getInstance().getCurrentUser().head;
            } else {
                url = headMd5;
            }
            ImageLoader.getInstance().loadFriendAvatar(url, uid, avatarView);
        }
    }

    static class PublicViewHolder extends TextAvatarHolder {
        PublicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "name");
            nameView.setText(name);
            String headUrl = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "head_url");
            ImageLoader.getInstance().loadPublicHeadIconDefault(headUrl, avatarView);
        }
    }

    static class StaffViewHolder extends TextAvatarHolder {
        StaffViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            String headUrl = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "headUrl");
            ImageLoader.getInstance().loadOnlineHeadIcon(headUrl, avatarView);
            String name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "name");
            // When StringUtils2.isNull reports the name as missing, the department is shown
            // instead, after the same highlight parsing.
            if (StringUtils2.isNull(name)) {
                name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "dept");
            }
            nameView.setText(HighlightUtil.parseHighlight(name).toString());
        }
    }

    static class PhoneContactViewHolder extends TextAvatarHolder {
        PhoneContactViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "name");
            String phone_num = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "phone_num");
            // The phone number is the fallback label; a non-blank name replaces it, and whichever
            // wins drives both the avatar text and the label.
            String abbName = phone_num;
            if (StringUtils2.isNotBlank(name)) {
                abbName = name;
            }
            // The avatar is built from NameAbbreviator's short form of the chosen label, with
            // ic_default_headicon2 also passed to the loader.
            ImageLoader.getInstance().loadContactAvatar(avatarView, NameAbbreviator.abbreviateName(abbName), R.drawable.ic_default_headicon2);
            nameView.setText(HighlightUtil.parseHighlight(abbName).toString());

        }
    }

    static class MeetingViewHolder extends TextAvatarHolder {
        MeetingViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindContent(SearchRecord searchRecord, ItemClickListener listener, int position) {
            String name = GlobalSearchLogic.getValueOrEmpty(searchRecord.getParams(), "name");
            // Every meeting row gets the same meeting head image; only the name varies.
            ImageLoader.getInstance().loadMeetingHead(avatarView);
            nameView.setText(HighlightUtil.parseHighlight(name).toString());
        }
    }
}
