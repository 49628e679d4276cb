/*
 * Backs an ExpandableListView with department groups and employee children supplied through
 * setGroupData and setChildData, plus the id arrays and the chosen list that drive each child's
 * check. On every bind, getChildView recomputes the entity's fixed and selectable flags, marks it
 * selected when it is fixed or chosen, and draws the check through showCheck. Each group label
 * appends a count, taken from the employee-number map for drill-in rows and from the department's
 * own count otherwise. refreshItemCheckState redraws one visible child of the first group, and
 * updateChildSelection redraws every row.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation tree of ContactsSelect: one group per department row (view type 1 a
 * sub-department to drill into, 0 and 2 the staff directly in the department), its children the
 * employees. When employees are being chosen each child shows its check state.
 */
public class ContactTreeAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ExpandableListView listView;
    /**
     * Parallel to children: children.get(i) holds the employees of groups.get(i).
     */
    private List<DepartmentEntity> groups = new ArrayList<>();
    /**
     * May be shorter than groups; a missing or null entry counts as a group with no children.
     */
    private List<List<ChildDepartmentEntity>> children = new ArrayList<>();
    private LongSparseArray<Integer> deptEmployeeNumberMap = new LongSparseArray<>();
    private boolean employeeChoose;
    private List<Long> allFriendSelectList = new ArrayList<>();
    /**
     * Null means none; contains treats a null array as empty.
     */
    private long[] selectedFriendIds;
    private long[] notSelectableFriendIds;

    public ContactTreeAdapter(Context context, ExpandableListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public void setEmployeeChoose(boolean employeeChoose) {
        this.employeeChoose = employeeChoose;
    }

    /** The imids chosen so far; a child listed here shows checked. */
    public void setAllFriendSelectList(List<Long> allFriendSelectList) {
        this.allFriendSelectList = allFriendSelectList;
    }

    /** The imids chosen before the screen opened: they stay chosen. */
    public void setSelectedFriendIds(long[] selectedFriendIds) {
        this.selectedFriendIds = selectedFriendIds;
    }

    public void setNotSelectableFriendIds(long[] notSelectableFriendIds) {
        this.notSelectableFriendIds = notSelectableFriendIds;
    }

    /** Employees per department id, counting its sub-departments. */
    public void setDeptEmployeeNumberMap(LongSparseArray<Integer> deptEmployeeNumberMap) {
        this.deptEmployeeNumberMap = deptEmployeeNumberMap;
    }

    public void setGroupData(List<DepartmentEntity> groups) {
        this.groups = groups;
    }

    public void setChildData(List<List<ChildDepartmentEntity>> children) {
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Guards against a groups list longer than children, so setting group data before child
        // data does not throw here.
        List<ChildDepartmentEntity> list = groupPosition < children.size() ? children.get(groupPosition) : null;
        return list == null ? 0 : list.size();
    }

    @Override
    public DepartmentEntity getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ChildDepartmentEntity getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, parent, false);
        }
        DepartmentEntity dept = groups.get(groupPosition);
        // Sub-departments show the count of their whole subtree, staff rows their own size.
        Integer count = dept.getViewType() == 1 ? deptEmployeeNumberMap.get(dept.getDepartmentId()) : null;
        // When the map has no entry for a drill-in row, getCountEmp is used. For example, a type-1
        // row for department 7 with 7 mapped to 42 shows "(42)", while a staff row always shows
        // its own getCountEmp.
        int number = count != null ? count : dept.getCountEmp();
        ((TextView) convertView.findViewById(R.id.contacts_group_list_item_name))
                .setText(dept.getDepartmentName() + " (" + number + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_select_list_item, parent, false);
            // Hidden once at inflation; recycled rows keep them hidden.
            convertView.findViewById(R.id.first_letter_catalog).setVisibility(View.GONE);
            convertView.findViewById(R.id.chk_is_delete).setVisibility(View.GONE);
        }
        ChildDepartmentEntity entity = getChild(groupPosition, childPosition);
        Contact2 friend = entity.getFriends();
        ((TextView) convertView.findViewById(R.id.txt_displayname)).setText(friend.getDisplayName());
        ImageLoader.getInstance().loadFriendAvatar(friend.getHeadMd5(), friend.getImid(),
                (SimpleDraweeView) convertView.findViewById(R.id.img_contact_header));
        View check = convertView.findViewById(R.id.chk_is_select);
        check.setVisibility(employeeChoose ? View.VISIBLE : View.GONE);
        // Both flags are recomputed on every bind, so changing the id arrays takes effect at the
        // next redraw.
        entity.fixed = contains(selectedFriendIds, friend.getImid());
        entity.selectable = !contains(notSelectableFriendIds, friend.getImid());
        // This only ever sets the flag to true; unchecking is left to whoever toggles the entity.
        if (entity.fixed || allFriendSelectList.contains(friend.getImid())) {
            entity.setSelected(true);
        }
        showCheck(check, entity);
        return convertView;
    }

    /**
     * A linear scan; a null array contains nothing.
     */
    private static boolean contains(long[] ids, long id) {
        if (ids != null) {
            for (long one : ids) {
                if (one == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showCheck(View check, ChildDepartmentEntity entity) {
        // A fixed or unselectable row draws the disabled check whatever its selected flag says.
        if (!entity.isSelectable() || entity.isFixed()) {
            check.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
        } else {
            check.setBackgroundResource(entity.isSelected() ? R.drawable.chk_contacts_select_checked
                    : R.drawable.chk_contacts_select_unchecked);
        }
    }

    /** Redraws the check of that employee of the first group when its row is on screen. */
    public void refreshItemCheckState(int childPosition) {
        // Maps group 0's child to a flat position and redraws only when it lies between the first
        // and last visible rows. For example, with the first visible row at 5 and the child at
        // flat position 8, the view is getChildAt(3).
        int flat = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, childPosition));
        int first = listView.getFirstVisiblePosition();
        if (flat >= first && flat <= listView.getLastVisiblePosition()) {
            showCheck(listView.getChildAt(flat - first).findViewById(R.id.chk_is_select), getChild(0, childPosition));
        }
    }

    /** The check state of a child changed: the rows on screen are drawn again. */
    public void updateChildSelection(int childPosition) {
        // childPosition is not used: every visible row is rebound, and getChildView re-evaluates
        // each check.
        notifyDataSetChanged();
    }
}
