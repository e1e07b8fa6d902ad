/*
 * Shows a confirm-style dialog built from the dialog_delete layout, with a title, a message and
 * ok/cancel buttons, 288 dp wide. showDialog stores the new AlertDialog and returns this, so
 * setPositiveListener and setNegativeListener can be chained after it. The button handlers read
 * the listener fields only at click time, so listeners set after showDialog still take effect.
 * Each click dismisses the dialog first and then calls the matching listener if one is set.
 */
package com.calridex.agrisong.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calridex.agrisong.R;

public class DialogUtil {

    private Context mContext;
    private AlertDialog dialog;

    /**
     * These listener fields may stay null, in which case a click only dismisses the dialog.
     */
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public DialogUtil(Context context){
        mContext=context;
    }

    /**
     * The shorter overloads default cancelable and btSameColor to false before delegating to the
     * full form.
     */
    public DialogUtil showDialog(String title, String message, String Ok, String Cancel) {
        return showDialog(title,message,Ok,Cancel,false,false);
    }

    public DialogUtil showDialog(String title, String message, String Ok, String Cancel,boolean cancelable) {
        return showDialog(title,message,Ok,Cancel,cancelable,false);
    }

    public DialogUtil showDialog(String title, String message, String Ok, String Cancel,boolean cancelable, boolean btSameColor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        dialog = builder.create();
        dialog.setCancelable(cancelable);
        // show() runs first so the window exists with the default AlertDialog content, which the
        // later setContentView on the window replaces with the inflated layout.
        dialog.show();
        View dialogView = View.inflate(mContext, R.layout.dialog_delete, null);
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(Pixels.Dp2Px(mContext,288), ViewGroup.LayoutParams.WRAP_CONTENT));
        Button bt_delete_cancel=(Button)dialogView.findViewById(R.id.bt_delete_cancel);
        Button bt_delete_ok=(Button)dialogView.findViewById(R.id.bt_delete_ok);
        TextView tv_delete_msg=(TextView) dialogView.findViewById(R.id.tv_delete_msg);
        TextView tv_delete_title=(TextView) dialogView.findViewById(R.id.tv_delete_title);
        bt_delete_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(mNegativeListener!=null)
                    mNegativeListener.onClick(v);
            }
        });

        bt_delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(mPositiveListener!=null)
                    mPositiveListener.onClick(v);
            }
        });
        bt_delete_ok.setText(Ok);
        // An empty Cancel hides the cancel button and gives the ok button a fixed 96 by 38 dp
        // size, centered horizontally. Cancel must not be null, since isEmpty is called on it.
        if (!Cancel.isEmpty()) {
            bt_delete_cancel.setText(Cancel);
        } else {
            // 没有取消按钮时，确定按钮水平居中
            bt_delete_cancel.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width=Pixels.Dp2Px(mContext,96);
            params.height=Pixels.Dp2Px(mContext,38);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bt_delete_ok.setLayoutParams(params);
        }
        tv_delete_msg.setText(message);
        tv_delete_title.setText(title);

        // The 288 dp width matches the width given to the inflated view's layout params, so the
        // window and its content agree.
        dialog.getWindow().setLayout(Pixels.Dp2Px(mContext,288), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(dialogView);
        return this;
    }

    /**
     * 设置确定按钮监听器。
     */
    public DialogUtil setPositiveListener(View.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    /**
     * 设置取消按钮监听器。
     */
    public DialogUtil setNegativeListener(View.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }

}
