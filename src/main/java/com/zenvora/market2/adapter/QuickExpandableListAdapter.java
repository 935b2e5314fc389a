/*
 * Serves an expandable list from a list of group maps and a matching list of child-map lists,
 * where child list i belongs to group i. A group or child row is inflated from its layout only
 * when no view is recycled, but it is rebound on every call. For each from/to pair, the value
 * under the key goes to the group or child binder. When that binder is absent or returns false,
 * QuickAdapter.bindValue fills the view. Ids are plain positions, and hasStableIds is false.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Expandable list version of QuickAdapter: groups and children are bound from maps by from/to
 * pairs, each with its own optional binder.
 */
public class QuickExpandableListAdapter extends BaseExpandableListAdapter {

    /** Returns true if it bound the view itself. */
    public interface GroupViewBinder {
        /**
         * view is the view found by the "to" id, data the value under the matching key (null if
         * the key is missing), and position the group index.
         */
        boolean setViewValue(View view, Object data, int position);
    }

    /** Returns true if it bound the view itself. */
    public interface ChildViewBinder {
        /**
         * parentPosition is the group index, and childPosition the index within that group's child
         * list.
         */
        boolean setViewValue(View view, Object data, int parentPosition, int childPosition);
    }

    private LayoutInflater mInflater;
    private List<? extends Map<String, ?>> mGroupData;
    private int mGroupLayout;
    private String[] mGroupFrom;
    private int[] mGroupTo;
    /**
     * Must hold one list per group, in group order, because getChildrenCount and getChild index it
     * by groupPosition.
     */
    private List<? extends List<? extends Map<String, ?>>> mChildData;
    private int mChildLayout;
    private String[] mChildFrom;
    private int[] mChildTo;
    private GroupViewBinder mGroupViewBinder;
    private ChildViewBinder mChildViewBinder;

    public QuickExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
                                      String[] groupFrom, int[] groupTo,
                                      List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
                                      String[] childFrom, int[] childTo) {
        mInflater = LayoutInflater.from(context);
        mGroupData = groupData;
        mGroupLayout = groupLayout;
        mGroupFrom = groupFrom;
        mGroupTo = groupTo;
        mChildData = childData;
        mChildLayout = childLayout;
        mChildFrom = childFrom;
        mChildTo = childTo;
    }

    public void setGroupViewBinder(GroupViewBinder binder) {
        mGroupViewBinder = binder;
    }

    public void setChildViewBinder(ChildViewBinder binder) {
        mChildViewBinder = binder;
    }

    @Override
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; for example, the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mGroupLayout, parent, false);
        }
        Map<String, ?> map = mGroupData.get(groupPosition);
        // Only index pairs are bound: with three "from" keys and two "to" ids, two views are bound
        // and the third key is ignored.
        for (int i = 0; i < mGroupFrom.length && i < mGroupTo.length; i++) {
            View view = convertView.findViewById(mGroupTo[i]);
            // A "to" id that is missing from the inflated layout is skipped, not treated as an
            // error.
            if (view == null)
                continue;
            Object data = map.get(mGroupFrom[i]);
            // Unlike QuickAdapter's ViewBinder, this binder is not given the row view, only the
            // target view.
            if (mGroupViewBinder == null || !mGroupViewBinder.setViewValue(view, data, groupPosition)) {
                QuickAdapter.bindValue(view, data);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mChildLayout, parent, false);
        }
        Map<String, ?> map = mChildData.get(groupPosition).get(childPosition);
        for (int i = 0; i < mChildFrom.length && i < mChildTo.length; i++) {
            View view = convertView.findViewById(mChildTo[i]);
            // Children follow the same rule: a "to" id that is not in the child layout is skipped.
            if (view == null)
                continue;
            Object data = map.get(mChildFrom[i]);
            // The child binder also gets both positions, so it can tell apart equal child indices
            // in different groups.
            if (mChildViewBinder == null || !mChildViewBinder.setViewValue(view, data, groupPosition, childPosition)) {
                QuickAdapter.bindValue(view, data);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
