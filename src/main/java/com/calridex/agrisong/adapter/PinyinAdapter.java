/*
 * Expandable list adapter that groups names through an AssortPinyinList. The constructor adds each
 * name to its hash list and sorts keys and values with one LanguageComparator_EN. Groups are then
 * the list's keys and children are the names stored under each key. Both row kinds are padded
 * TextViews, and group headers get a light gray background.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calridex.agrisong.utils.AssortPinyinList;
import com.calridex.agrisong.utils.LanguageComparator_EN;

import java.util.ArrayList;

public class PinyinAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private AssortPinyinList mAssort = new AssortPinyinList();

    public PinyinAdapter(Context context, ArrayList<String> names) {
        mContext = context;
        // A null list is allowed and yields an adapter with no groups.
        if (names != null)
            for (String name : names)
                mAssort.getHashList().add(name);
        LanguageComparator_EN comparator = new LanguageComparator_EN();
        // The same comparator orders both the keys and the names within each key.
        mAssort.getHashList().sort(comparator, comparator);
    }

    public AssortPinyinList getAssort() {
        return mAssort;
    }

    @Override
    public int getGroupCount() {
        return mAssort.getHashList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mAssort.getHashList().getValueList(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAssort.getHashList().getKey(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAssort.getHashList().getValueList(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView tv = row(convertView);
        tv.setBackgroundColor(Color.LTGRAY);
        tv.setText((String) getGroup(groupPosition));
        return tv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView tv = row(convertView);
        tv.setText((String) getChild(groupPosition, childPosition));
        return tv;
    }

    /**
     * Returns the recycled view as it is, or creates one with 10dp padding and double that on the
     * left, e.g. density 1.5 gives 15px on three sides and 30px on the left.
     */
    private TextView row(View convertView) {
        if (convertView != null)
            return (TextView) convertView;
        TextView tv = new TextView(mContext);
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        tv.setPadding(pad * 2, pad, pad, pad);
        return tv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
