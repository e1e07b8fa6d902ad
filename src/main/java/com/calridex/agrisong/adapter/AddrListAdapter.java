/*
 * Lists AddressResult entries as address rows and marks one row, chosen by position, with a check
 * icon. Each row is inflated once, its views are cached in a ViewHolder tag, and it is rebound
 * when reused. The checked index is held here and read during every bind, so the host changes it
 * with setCheckedPosition and must then refresh the list for the icon to move.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calridex.agrisong.R;
import com.calridex.agrisong.bean.AddressResult;

import java.util.ArrayList;

public class AddrListAdapter extends BaseAdapter {
	private ArrayList<AddressResult> mList;
	private Context mContext;
	/**
	 * Starts at 0, so the first row shows the check icon until another position is set.
	 */
	private int checkedPosition;

	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}

	public int getCheckedPosition() {
		return checkedPosition;
	}

	public AddrListAdapter(ArrayList<AddressResult> list, Context context) {
		mList = list;
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for any row.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddressResult result = mList.get(position);
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			view = View.inflate(mContext, R.layout.items_chooseaddr, null);
			holder = new ViewHolder();
			holder.tv_chooseaddr_receiver = (TextView) view.findViewById(R.id.tv_chooseaddr_receiver);
			holder.tv_chooseaddr_cellnum = (TextView) view.findViewById(R.id.tv_chooseaddr_cellnum);
			holder.tv_chooseaddr_location = (TextView) view.findViewById(R.id.tv_chooseaddr_location);
			holder.iv_chooseaddr_checked = (ImageView) view.findViewById(R.id.iv_chooseaddr_checked);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Both branches set text and color because a recycled view may still carry the other
		// style.
		if (result.is_default) {
			holder.tv_chooseaddr_receiver
					.setText("[默认]" + result.receiver_name);
			holder.tv_chooseaddr_receiver
					.setTextColor(mContext.getResources().getColor(R.color.text_home));
		} else {
			holder.tv_chooseaddr_receiver.setText(result.receiver_name);
			holder.tv_chooseaddr_receiver
					.setTextColor(mContext.getResources().getColor(R.color.text_grid_gray));
		}
		holder.tv_chooseaddr_cellnum.setText(result.mobile);
		holder.tv_chooseaddr_location.setText(result.full_address);

		if (position == checkedPosition) {
			holder.iv_chooseaddr_checked.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the icon's space so unchecked rows line up with the
			// checked one.
			holder.iv_chooseaddr_checked.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	class ViewHolder {
		TextView tv_chooseaddr_receiver;
		TextView tv_chooseaddr_cellnum;
		TextView tv_chooseaddr_location;
		ImageView iv_chooseaddr_checked;
	}

}
