/*
 * Feeds label names into tag-style TextViews, one per Labels entry, reusing rows through a
 * ViewHolder tag.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calridex.agrisong.R;
import com.calridex.agrisong.bean.Labels;
import com.calridex.agrisong.utils.ColorUtil;

import java.util.List;

public class MyTagAdapter extends BaseAdapter{


	private List<Labels> mList;
	private Context mContext;
	
	public MyTagAdapter(Context context, List<Labels> list){
		mContext = context;
		mList = list;
	}
	
	/**
	 * Swaps the list reference only, so the caller must call notifyDataSetChanged for the view to
	 * show the new list.
	 */
	public void setList(List<Labels> newList){
		mList = newList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the label's Chinese name, which getView uses as the tag text.
		return mList.get(position).getChineseName();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
			view = View.inflate(mContext, R.layout.tagview, null);
			holder = new ViewHolder();
			holder.tagBtn = (TextView) view.findViewById(R.id
					.tag_btn);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
        String txt= getItem(position);
        holder.tagBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.labelsbutton));
		holder.tagBtn.setText(txt);
		// The color code is fetched again on every bind, so a recycled or redrawn tag may change
		// color. After the "#" it must be hex digits that Color.parseColor accepts.
		holder.tagBtn.setTextColor(Color.parseColor("#"
				+ ColorUtil.getRandColorCode()));
        return view;
        
	}
	
	static class ViewHolder {
		public TextView tagBtn;
	}

}
