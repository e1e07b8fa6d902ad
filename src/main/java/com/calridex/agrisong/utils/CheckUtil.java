/*
 * Checks Wi-Fi and mobile connectivity through ConnectivityManager, and checks whether the user is
 * logged in by looking for an empty token in MyApplication. When the user is not logged in, it
 * also shows a dialog whose confirm button opens LoginActivity.
 */
package com.calridex.agrisong.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.calridex.agrisong.LoginActivity;
import com.calridex.agrisong.application.MyApplication;

public class CheckUtil {
    /****
     * 检查WIFI状态
     * @return true:wifi连接,false:wifi未连接
     */
    public static boolean checkWifi(Context context){
        ConnectivityManager cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null when the device lacks that network type, hence the null
        // check before isConnected.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((wifi!=null)&&(wifi.isConnected()));
    }

    /****
     * 检查3G状态
     * @return true:3G连接,false:3G未连接
     */
    public static boolean checkMobile(Context context){
        ConnectivityManager cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;
        if (cm!=null) {
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        return ((ni!=null)&&(ni.isConnected()));
    }

    /**
     *  检查用户是否登录
     * @param context
     * @return true:已登录，false:未登录
     */
    public static boolean checkUser(final Activity context){
        boolean ret=true;
        DialogUtil dialogUtil=new DialogUtil(context);
        // The token held by MyApplication is the login marker here, and an empty token counts as
        // not logged in. The dialog is shown and false is returned immediately, without waiting
        // for the user's choice.
        if(((MyApplication)context.getApplication()).token.isEmpty()){
            dialogUtil.showDialog("用户未登录","您还未登录，点击登录按钮跳转到登录界面","登录","取消",true);
            dialogUtil.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,LoginActivity.class);
                    context.startActivity(intent);
                }
            });
            // The cancel listener does nothing because DialogUtil already dismisses the dialog
            // before calling it.
            dialogUtil.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            ret=false;
        }
        return ret;
    }
}
