/*
 * Serializable phone-book entry: a name, an array of cell numbers, a type and a sort key, with
 * sortKey readable but set only through the field.
 */
package com.baidu.hi.entity;

public class ContactEntity implements java.io.Serializable {

    public String name;
    public String[] cellphone;
    public int type;
    public String sortKey;

    public String[] getCellphone() {
        return cellphone;
    }

    /**
     * Keeps the caller's array itself, so later edits to that array show through getCellphone.
     */
    public void setCellphone(String[] cellphone) {
        this.cellphone = cellphone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
