package com.baidu.hi.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * One row of a rich (rm3) card: a label in two languages and its texts; a row with an action id
 * makes its texts a link.
 */
public class Rm3RowEntity implements Serializable {

    public int actionId;
    public String label;
    public String subLabel;
    public List<String> contents;
    /** The platform the row is for; -1 for all. */
    public int platform = -1;

    public Rm3RowEntity(String label, String subLabel, List<String> contents) {
        this.label = label;
        this.subLabel = subLabel;
        this.contents = contents;
    }

    public Rm3RowEntity(String label, String subLabel, String[] contents) {
        this(label, subLabel, Arrays.asList(contents));
    }

    public Rm3RowEntity(int actionId, String label, String subLabel, String[] contents) {
        this(label, subLabel, contents);
        this.actionId = actionId;
    }

    public List<String> getContents() {
        return contents;
    }

    public String getLabel() {
        return label;
    }

    public String getSubLabel() {
        return subLabel;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }
}
