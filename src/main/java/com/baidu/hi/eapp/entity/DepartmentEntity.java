package com.baidu.hi.eapp.entity;

/** A department of the corp's organisation tree; a list row of the corp directory as well. */
public class DepartmentEntity {

    private long departmentId;
    private String departmentName;
    private long corpId;
    /** Parent department; 0 for the corp itself. */
    private long pid;
    /** Ids from the corp down to this department, "/" separated. */
    private String path;
    private long version;
    private long lm;
    /** Employees directly in the department. */
    private int countEmp;
    /** Employees in the department and below it. */
    private int allCount;
    private int viewType;

    public long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(long departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public int getCountEmp() {
        return countEmp;
    }

    public void setCountEmp(int countEmp) {
        this.countEmp = countEmp;
    }

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public String toString() {
        return "DepartmentEntity{" + departmentId + ", " + departmentName + "}";
    }
}
