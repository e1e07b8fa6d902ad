/*
 * Adapter that always reports zero items, so a list using it renders no rows and never asks it for
 * a view.
 */
package com.calridex.agrisong.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PriceDialogAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
