/*
 * Groups a heading name with its list of BalanceChild rows for the expandable recycler view
 * library. It also carries an external flag, which BalanceParentViewHolder reads to show or hide a
 * button.
 */
package com.alex.app.balance;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class BalanceParent implements Parent<BalanceChild> {
    private List<BalanceChild> mChildren;
    private String mName;
    int external;

    public BalanceParent(String name, List<BalanceChild> children, int external) {
        mName = name;
        mChildren = children;
        this.external = external;
    }
    public String getName() {
        return mName;
    }
    public int getExternal() {
        return external;
    }
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
    @Override
    public List<BalanceChild> getChildList() {
        return mChildren;
    }
    /**
     * Throws if index is outside the list.
     */
    public BalanceChild getChild(int index) {
        return mChildren.get(index);
    }

}
