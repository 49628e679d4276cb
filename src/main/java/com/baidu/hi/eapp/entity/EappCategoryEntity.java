/*
 * Category row in the eapp list, reporting view type 2 alongside app rows; two categories are
 * equal when their classId matches, and sorting uses order.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;

import com.baidu.hi.eapp.list.EappListItem;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.utils.ToastUtil;

import java.util.List;

/**
 * 企业应用分类,实体类
 */

public class EappCategoryEntity extends EappListItem implements Comparable {

    private String name;
    private boolean isFirst;    //是否为该分类下第一个应用
    private int order;
    private int classId;
    private List<Long> agentIds;

    public void setOrder(int order) {
        this.order = order;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public List<Long> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<Long> agentIds) {
        this.agentIds = agentIds;
    }

    /**
     * Class id 1 marks the common category.
     */
    public boolean isCommon() {
        return classId == 1;
    }

    public boolean isRecommendCategory() {
        // True only when the recommend feature is enabled in EappManager and the name equals the
        // fixed recommended-category label.
        return EappManager.getInstance().isRecommendEnabled() && name.equals("推荐应用");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EappCategoryEntity) {
            EappCategoryEntity other = (EappCategoryEntity) obj;
            // Equality ignores name and order, so hashCode returns classId to stay consistent;
            // objects of other types defer to the superclass equals.
            return other.getClassId() == getClassId();
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return classId;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Orders ascending by order, e.g. 3 before 7; passing anything but an EappCategoryEntity
        // throws ClassCastException.
        EappCategoryEntity other = (EappCategoryEntity)o;
        return Long.compare(order, other.order);
    }

    @Override
    public String toString() {
        return "EappCategoryEntity{" +
            "name='" + name + '\'' +
            ", isFirst=" + isFirst +
            ", order=" + order +
            ", classId=" + classId +
            ", agentIds=" + agentIds +
            '}';
    }
}
