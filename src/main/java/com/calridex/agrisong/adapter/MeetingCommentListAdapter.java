/*
 * Shows MeetingComment entries as rows of nickname and content, reusing inflated rows through a
 * ViewHolder tag. calcNameColor picks the content text color from the content string itself, so
 * equal texts always share a color.
 */
package com.calridex.agrisong.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calridex.agrisong.R;
import com.calridex.agrisong.bean.MeetingComment;

import java.util.ArrayList;

public class MeetingCommentListAdapter extends BaseAdapter{
	private ArrayList<MeetingComment> mList;
	private Context mContext;
	
	public MeetingCommentListAdapter(ArrayList<MeetingComment> list, Context context){
		mList = list;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// There is no null check here, so the list given to the constructor must not be null.
		return mList.size();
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
		MeetingComment comment = mList.get(position);
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			view = View.inflate(mContext, R.layout.items_meetingcomment, null);
			holder = new ViewHolder();
			holder.tv_meetingcomment_nickname = (TextView) view.findViewById(R.id.tv_meetingcomment_nickname);
			holder.tv_meetingcomment_content = (TextView) view.findViewById(R.id.tv_meetingcomment_content);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_meetingcomment_content.setTextColor(calcNameColor(comment.content));
		holder.tv_meetingcomment_content.setText(comment.content);
		// A missing nickname falls back to a fixed display name, and a colon is appended either
		// way.
		holder.tv_meetingcomment_nickname.setText((comment.nickname == null ? "农歌用户" : comment.nickname) + ":");
		return view;
	}
	
	/**
	 * Folds every byte of the string, in the platform default charset, together with XOR and keeps
	 * the low three bits. The result is 0 to 7, and each value maps to one of eight colorSendName
	 * resources. Example: "ab" gives 0x61 ^ 0x62 = 0x03, so colorSendName3. An empty string folds
	 * to 0 and gets colorSendName. A null string returns 0, which as an ARGB int is fully
	 * transparent.
	 */
	private int calcNameColor(String strName){
		int nColor = 0;
		if(strName == null){
			return nColor;
		}
		byte[] bytes = strName.getBytes();
		byte bSum = 0;
		for(int i = 0; i < bytes.length; ++i){
			bSum = (byte) (bSum^bytes[i]);
		}
		bSum = (byte) (bSum&0x07);
		switch (bSum) {
		case 0:
			nColor = mContext.getResources().getColor(R.color.colorSendName);
			break;
		case 1:
			nColor = mContext.getResources().getColor(R.color.colorSendName1);
			break;
		case 2:
			nColor = mContext.getResources().getColor(R.color.colorSendName2);
			break;
		case 3:
			nColor = mContext.getResources().getColor(R.color.colorSendName3);
			break;
        case 4:
            nColor = mContext.getResources().getColor(R.color.colorSendName4);
            break;
		case 5:
            nColor = mContext.getResources().getColor(R.color.colorSendName5);
            break;
		case 6:
            nColor = mContext.getResources().getColor(R.color.colorSendName6);
            break;
		case 7:
			nColor = mContext.getResources().getColor(R.color.colorSendName7);
			break;
		default:
			break;
		}
		return nColor;
	}
	
	class ViewHolder {
		TextView tv_meetingcomment_nickname;
		TextView tv_meetingcomment_content;
	}

}
