/*
 * Dialog listing member names with a count in its title, plus a video request label that
 * freshRequestCount updates and reveals.
 */
package com.calridex.agrisong;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calridex.agrisong.bean.avsdk.MemberInfo;

import java.util.ArrayList;

public class MemberListDialog extends Dialog {
    private TextView tv_memberlist_request;

    public MemberListDialog(Context context, int theme, ArrayList<MemberInfo> normal, ArrayList<MemberInfo> video, boolean isHost) {
        super(context, theme);
        setContentView(R.layout.dialog_memberlist);
        // Kept as a field so freshRequestCount can update it after construction.
        tv_memberlist_request = (TextView) findViewById(R.id.tv_memberlist_request);
        ArrayList<String> names = new ArrayList<>();
        for (MemberInfo info : normal) {
            names.add(info.name);
        }
        ((TextView) findViewById(R.id.tv_memberlist_title)).setText("成员（" + names.size() + "）");
        ((ListView) findViewById(R.id.lv_memberlist_list)).setAdapter(
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
    }

    public void freshRequestCount(int count) {
        // Each call replaces the text, e.g. a count of 2 gives "视频请求：2", and makes the label
        // visible; nothing here hides it again.
        tv_memberlist_request.setText("视频请求：" + count);
        tv_memberlist_request.setVisibility(View.VISIBLE);
    }
}
