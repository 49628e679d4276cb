package com.baidu.hi.eapp.entity;

/** One attribute of an employee's corp card, e.g. name "座机" with its numbers. */
public class EmployeeAttrEntity {

    private String name;
    private String[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
