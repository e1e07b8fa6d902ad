/*
 * Shows each MyMeeting on a two-line system row, with its name above its time.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calridex.agrisong.bean.MyMeeting;

import java.util.List;

/** Meeting rows (name and time); getItem gives the MyMeeting that MyMeetingItemClickListener opens. */
public class MyMeetingListAdapter extends ArrayAdapter<MyMeeting> {

    public MyMeetingListAdapter(Context context, List<MyMeeting> meetings) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, meetings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and fills text1 from the item's toString;
        // both lines are then set from the meeting's fields.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).time);
        return view;
    }
}
