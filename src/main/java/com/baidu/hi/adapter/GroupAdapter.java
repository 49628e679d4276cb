/*
 * Lists groups sorted into sections by a numeric scheme. The first row of each section shows a
 * divider, and a tap on a row reports the row's group and scheme to a GroupSettingCallback. The
 * abstract base holds a sorted copy in items and leaves scheme, sort name and row binding to
 * subclasses. SchemeGroupAdapter implements them for Group using its scheme and headExtra fields.
 * updateList sorts the caller's list in place, then posts the swap of items to the ListView, so
 * the data change and notifyDataSetChanged run on the UI thread.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupSetting;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GroupAdapter<T> extends BaseAdapter {
    /**
     * The only data source for getCount and getItem; after construction it is changed only inside
     * the runnable posted by updateList.
     */
    final List<T> items = new ArrayList<>();
    /**
     * May be null, in which case row clicks do nothing.
     */
    final GroupSetting.GroupSettingCallback groupListener;
    private final ListView listView;
    private final Context context;
    /**
     * Sorts the given list in place, so the caller's list is reordered too.
     */
    private void sortList(final List<T> list) {
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                // res starts at -1 (lhs first). For schemes 1 to 5 the branches give the section
                // order 1, then 2 and 4 together, then 5, then 3; e.g. lhs 3 with rhs 5 returns 1,
                // so 5 comes first.
                int res = -1;
                int schemeLhs = getScheme(lhs);
                int schemeRhs = getScheme(rhs);
                // schemes 2 and 4 are sorted together as one section
                if (schemeLhs == schemeRhs || schemeLhs == 4
                        && schemeRhs == 2 || schemeRhs == 4
                        && schemeLhs == 2) {
                    // Within a section names compare lexicographically, and an empty or null name
                    // sorts after any non-empty one.
                    String groupNameLhs = getSortName(lhs);
                    String groupNameRhs = getSortName(rhs);
                    if (TextUtils.isEmpty(groupNameLhs) && TextUtils.isEmpty(groupNameRhs)) {
                        res = 0;
                    } else if (TextUtils.isEmpty(groupNameLhs)) {
                        res = 1;
                    } else if (!TextUtils.isEmpty(groupNameRhs)) {
                        res = groupNameLhs.compareTo(groupNameRhs);
                    }
                } else if (schemeRhs != 3
                        && (schemeRhs != 5
                        || schemeLhs == 3)
                        && (schemeRhs != 4
                        && schemeRhs != 2
                        || schemeLhs != 1)) {
                    res = 1;
                }
                return res;
            }
        });
    }

    /**
     * Row 0 always gets a divider; later rows get one when their scheme differs from the row
     * above, with 4 counted as 2. Schemes 1, 1, 2, 4, 3 give dividers at rows 0, 2 and 4. A null
     * current item gets none.
     */
    boolean needDivider(int pos) {
        boolean needDivider = true;
        if (pos != 0) {
            T itemLast = (T) getItem(pos - 1);
            T itemCurrent = (T) getItem(pos);
            if (itemLast != null) {
                if (itemCurrent == null) {
                    needDivider = false;
                } else {
                    int schemeLast = getScheme(itemLast);
                    if (schemeLast == 4) {
                        schemeLast = 2;
                    }
                    int schemeCurrent = getScheme(itemCurrent);
                    if (schemeCurrent == 4) {
                        schemeCurrent = 2;
                    }
                    needDivider = schemeLast != schemeCurrent;
                }
            }
        }

        return needDivider;
    }

    /**
     * Sorting runs on the caller's thread before the post; a null newList clears the rows. Without
     * a ListView nothing is posted, so items stays as it was.
     */
    public void updateList(final List<T> newList) {
        if (newList != null) {
            sortList(newList);
        }
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (newList != null) {
                        items.clear();
                        items.addAll(newList);
                        notifyDataSetChanged();
                    } else {
                        items.clear();
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * The initial list is sorted in place and copied directly, with no post, since no rows have
     * been drawn yet.
     */
    GroupAdapter(Context context, final ListView listView, final List<T> from,
                 final GroupSetting.GroupSettingCallback groupListener) {
        this.context = context;
        items.clear();
        if (from != null) {
            sortList(from);
            items.addAll(from);
        }
        this.groupListener = groupListener;
        this.listView = listView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports disabled, so the ListView does not treat rows as selectable items;
        // each row handles clicks through the listener set on its own view.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        // Returns null out of range; needDivider and bindView must cope with a null item.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (convertView == null) {
            itemView = View.inflate(context, R.layout.setting_group_item, null);
        }

        // Looking the holder up by tag handles both fresh and recycled views the same way.
        GroupViewHolder groupHolder = (GroupViewHolder) itemView.getTag();
        if (groupHolder == null) {
            groupHolder = new GroupViewHolder();
            groupHolder.headImage = (SimpleDraweeView) itemView.findViewById(R.id.group_head_image);
            groupHolder.displayName = (TextView) itemView.findViewById(R.id.group_display_name);
            groupHolder.settingIcon = (SimpleDraweeView) itemView.findViewById(R.id.group_setting);
            groupHolder.schemeDivider = itemView.findViewById(R.id.group_scheme_divider);
            groupHolder.schemeDividerText = (TextView) itemView.findViewById(R.id.group_scheme_divider_text);
            itemView.setTag(groupHolder);
        }

        bindView(position, itemView, parent, (T) getItem(position), groupHolder);

        return itemView;

    }

    /**
     * Schemes 2 and 4 share one icon, 3 and 5 have their own, and every other value, including 1,
     * uses the default receive icon.
     */
    static void setSchemeIcon(SimpleDraweeView simpleDraweeView, int scheme) {
        int res = R.drawable.group_rcv_msg_icon;
        switch (scheme) {
            case 2:
            case 4:
                res = R.drawable.group_notify_msg_icon;
                break;
            case 3:
                res = R.drawable.shield;
                break;
            case 5:
                res = R.drawable.ic_scheme_assistant;
                break;
            default:
                break;
        }
        ImageLoader.getInstance().loadStatusIcon(res, simpleDraweeView);
    }

    /**
     * Views are recycled, so an implementation must set every holder field it uses on each call.
     */
    protected abstract void bindView(int position, View view, ViewGroup parent, T foo, GroupViewHolder holder);

    /**
     * Drives both sort order and divider placement, so it must return the same value for an item
     * each time.
     */
    protected abstract int getScheme(T foo);

    /**
     * An empty or null name places the item after named items in its section.
     */
    protected abstract String getSortName(T foo);

    static class GroupViewHolder {
        SimpleDraweeView headImage;
        TextView displayName;
        SimpleDraweeView settingIcon;
        View schemeDivider;
        TextView schemeDividerText;
    }

    /**
     * Extends the raw type, so overrides take Object and cast to Group; any list element that is
     * not a Group throws ClassCastException as soon as sorting starts.
     */
    public static class SchemeGroupAdapter extends GroupAdapter {
        private final Drawable flagDrawable;

        @Override
        public void bindView(int position, View view, ViewGroup parent, Object foo, GroupViewHolder holder) {
            bindGroupItem(position, view, parent, (Group) foo, holder);
        }

        @Override
        protected int getScheme(Object foo) {
            return getGroupScheme((Group) foo);
        }

        @Override
        protected String getSortName(Object foo) {
            return getGroupName((Group) foo);
        }

        public SchemeGroupAdapter(Context context, final ListView listView, final List from,
                                  final GroupSetting.GroupSettingCallback groupListener) {
            super(context, listView, from, groupListener);
            flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
            // setCompoundDrawables uses the drawable's existing bounds, so they are set once here
            // to the intrinsic size.
            flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        }

        protected int getGroupScheme(Group group) {
            return group.scheme;
        }

        protected String getGroupName(Group group) {
            return group.headExtra;
        }

        public void bindGroupItem(int position, View view, ViewGroup parent, Group group, GroupViewHolder holder) {
            long gid = group.id;
            // Groups with a positive corpId get the flag at the end of the name; others clear it,
            // since the row may be reused.
            if (group.corpId > 0) {
                holder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                holder.displayName.setCompoundDrawables(null, null, null, null);
            }
            String remark = group.remark;
            String name = group.name;
            // A non-empty remark takes precedence over the group name.
            if (StringUtils2.isNotEmpty(remark)) {
                holder.displayName.setText(remark);
            } else {
                holder.displayName.setText(name);
            }
            String head = group.head;
            // Type 2 loads a group avatar that also receives the display name; every other type
            // loads a topic avatar.
            if (group.type == 2) {
                ImageLoader.getInstance().loadGroupAvatar(
                        Group.normalizeAvatarPath(head), Group.getDisplayName(remark, name), gid, holder.headImage);
            } else {
                ImageLoader.getInstance().loadTopicAvatar(Group.normalizeAvatarPath(head), gid, holder.headImage);
            }
            int status = group.scheme;
            setSchemeIcon(holder.settingIcon, status);
            // Schemes 2 and 4 share one tip text, mirroring the shared icon; case 5 falls into
            // default, which does nothing more.
            switch (status) {
                case 2:
                case 4:
                    holder.schemeDividerText.setText(R.string.msg_scheme_shownum_tip);
                    break;
                case 1:
                    holder.schemeDividerText.setText(R.string.msg_scheme_enable_tip);
                    break;
                case 3:
                    holder.schemeDividerText.setText(R.string.msg_scheme_disable_tip);
                    break;
                case 5:
                    holder.schemeDividerText.setText(R.string.msg_scheme_assistant_tip);
                default:
                    break;

            }
            // The same note goes after the tip in parentheses, giving "<tip> (<note>)".
            holder.schemeDividerText.append(" (");
            holder.schemeDividerText.append(HiApplication.context.getResources().getString(R.string.group_assistant_only_mobile_effect));
            holder.schemeDividerText.append(")");
            if (needDivider(position)) {
                holder.schemeDivider.setVisibility(View.VISIBLE);
            } else {
                holder.schemeDivider.setVisibility(View.GONE);
            }

            // A fresh listener per bind captures this row's group id and scheme.
            view.setOnClickListener(new SchemeClickListener(gid, status, holder.settingIcon));
        }
    }

    /**
     * Non-static so it can reach the adapter's groupListener. On click it redraws the icon for the
     * stored scheme and passes gid and scheme to the callback.
     */
    class SchemeClickListener implements View.OnClickListener {

        private final long gid;
        private final int scheme;
        private final SimpleDraweeView icon;

        SchemeClickListener(long gid, int scheme, SimpleDraweeView imageView) {
            this.gid = gid;
            this.scheme = scheme;
            this.icon = imageView;
        }

        @Override
        public void onClick(View v) {
            if (groupListener != null) {
                setSchemeIcon(icon, scheme);
                groupListener.onMemberChanged(gid, scheme);
            }

        }
    }
}
