/*
 * Keeps an employee record whose card attributes, departments and medals stay as raw JSON text.
 * Only the attributes and departments are decoded, with fastjson, when asked for, and each call
 * parses the text again.
 */
package com.baidu.hi.eapp.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A corp employee as the corp directory sends it: the card attributes, departments and medals
 * come as JSON texts.
 */
public class EmployeeEntity {

    private long uid;
    private long corpId;
    private String name;
    /**
     * Holds a JSON array text of EmployeeAttrEntity objects, which parseAndGetEntities decodes.
     */
    private String attrs;
    private String departments;
    /**
     * Stays raw text here; no method of this class decodes it.
     */
    private String medals;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }

    public String getDepartments() {
        return departments;
    }

    public void setDepartments(String departments) {
        this.departments = departments;
    }

    public String getMedals() {
        return medals;
    }

    public void setMedals(String medals) {
        this.medals = medals;
    }

    /** The card attributes; empty when there are none. */
    public List<EmployeeAttrEntity> parseAndGetEntities() {
        // A null text is not parsed, and a null result from parsing is swapped for a new empty
        // list, so callers never get null.
        List<EmployeeAttrEntity> list = attrs == null ? null : JSON.parseArray(attrs, EmployeeAttrEntity.class);
        return list != null ? list : new ArrayList<EmployeeAttrEntity>();
    }

    public List<DepartmentEntity> parseAndGetDepartmentEntities() {
        // Uses the same null handling. The list comes from a fresh parse, so changing it leaves
        // the stored text unchanged.
        List<DepartmentEntity> list = departments == null ? null : JSON.parseArray(departments, DepartmentEntity.class);
        return list != null ? list : new ArrayList<DepartmentEntity>();
    }
}
