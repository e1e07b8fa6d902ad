/*
 * Grid adapter for SubCategory items. Each cell is a code-built vertical LinearLayout with a
 * fixed-size icon loaded by ImageLoader at child 0 and the name at child 1.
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

import com.calridex.agrisong.bean.SubCategory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SubCategoryGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SubCategory> mList;

    public SubCategoryGridAdapter(Context context, ArrayList<SubCategory> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero cells, so the grid never asks getItem or getView for a
        // position.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            cell = new LinearLayout(mContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Sizes are in dp converted with the screen density, e.g. at density 3.0 the padding
            // is 15px and the icon 150px square.
            cell.setPadding(0, (int) (5 * density), 0, (int) (5 * density));
            ImageView iv = new ImageView(mContext);
            // CENTER_CROP fills the square and trims what overflows, so icons of any shape keep
            // the same cell size.
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(iv, new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density)));
            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            cell.addView(tv);
        }
        SubCategory sub = mList.get(position);
        // A recycled cell gets the new icon request and name; the image appears once the
        // asynchronous load finishes.
        ImageLoader.getInstance().displayImage(sub.icon, (ImageView) cell.getChildAt(0));
        ((TextView) cell.getChildAt(1)).setText(sub.name);
        return cell;
    }
}
