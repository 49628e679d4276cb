package com.baidu.hi.eapp.entity;

/**
 * One attribute of an employee's corp card, e.g. name "座机" with its numbers. tp is its kind
 * (2 phone, 3 email, 4 link as label and URL, else text): single-valued kinds use value.
 */
public class EmployeeAttrEntity {

    private String name;
    private int tp;
    private String value;
    private String[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
