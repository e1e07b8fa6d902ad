/*
 * Grid adapter whose cells are built in code: a vertical LinearLayout holding an icon at child 0
 * and a label at child 1, filled from parallel label and icon arrays.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MineGridAdapter extends BaseAdapter {
    private String[] mLabels;
    private int[] mIcons;
    private Context mContext;

    public MineGridAdapter(String[] labels, int[] icons, Context context) {
        mLabels = labels;
        mIcons = icons;
        mContext = context;
    }

    @Override
    public int getCount() {
        // The labels set the cell count, so a non-null icon array must be at least as long.
        return mLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return mLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is taken to be one built below, since its children are read back by
        // index.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(mContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Ten density-independent pixels converted to px, e.g. density 2.0 gives 20.
            int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            cell.setPadding(pad, pad, pad, pad);
            cell.addView(new ImageView(mContext));
            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            cell.addView(tv);
        }
        ImageView iv = (ImageView) cell.getChildAt(0);
        if (mIcons != null)
            iv.setImageResource(mIcons[position]);
        // Without icons the image is set to GONE, so the label takes its place.
        iv.setVisibility(mIcons == null ? View.GONE : View.VISIBLE);
        ((TextView) cell.getChildAt(1)).setText(mLabels[position]);
        return cell;
    }
}
