/*
 * Wraps an entry that is either a group heading or an index inside a named group; the one-argument
 * constructor makes a heading.
 */
package com.calvinor.android.smartstock.model;

public class GlobalMarketIndexWrapper {

    private String group;
    private GlobalMarketIndex index;

    public GlobalMarketIndexWrapper(String group) {
        this.group = group;
    }

    public GlobalMarketIndexWrapper(String group, GlobalMarketIndex index) {
        this.group = group;
        this.index = index;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public GlobalMarketIndex getIndex() {
        return index;
    }

    public void setIndex(GlobalMarketIndex index) {
        this.index = index;
    }

    /**
     * An entry counts as a heading exactly when no index is set, including after setIndex(null).
     */
    public boolean isGroup() {
        return (index == null);
    }
}
