/*
 * Shows the signed-in user's avatar and nickname above two grids of menu entries, and opens other
 * screens from them. onCreateView binds the views and the click handlers for the avatar, fans,
 * follows and back button. onActivityCreated fills both grids and maps each grid position to an
 * action. onResume fetches the profile through getDataFromServer whenever mobile or Wi-Fi is
 * connected. The parsed UserInfo is kept in userInfoOld, which the avatar click and the settings
 * entry pass on under the key "userinfo".
 */
package com.calridex.agrisong.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.ConcernListActivity;
import com.calridex.agrisong.EditInfoActivity;
import com.calridex.agrisong.FansListActivity;
import com.calridex.agrisong.FaqActivity;
import com.calridex.agrisong.MyDownloadActivity;
import com.calridex.agrisong.MyMeetingActivity;
import com.calridex.agrisong.OrdersActivity;
import com.calridex.agrisong.R;
import com.calridex.agrisong.SettingActivity;
import com.calridex.agrisong.adapter.MineGridAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.UserInfo;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.DataCleanManager;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.calridex.agrisong.utils.VersionUtil;
import com.calridex.agrisong.view.ProductsGridView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

public class MineFragment extends Fragment {
    private ProductsGridView gv_minefrag_itemstop;
    private ProductsGridView gv_minefrag_itemsbottom;
    private ImageButton ib_mineinfo_back;
    /**
     * 头像
     */
    private ImageView iv_minefrag_icon;
    /**
     * 昵称
     */
    private TextView tv_minefrag_nickname;
    private TextView myfans;//我的粉丝
    private TextView myconcern;//我的关注
    /**
     * Null until the first successful profile response; each later success replaces it.
     */
    private UserInfo userInfoOld;
    /**
     * Both this URL and the header below are rebuilt on every getDataFromServer call, so each
     * request carries the token current at that moment.
     */
    private String updateUserInfoUrl;//获取用户信息网址
    private MyHttpHeader header;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        gv_minefrag_itemstop = (ProductsGridView) v.findViewById(R.id.gv_minefrag_itemstop);
        gv_minefrag_itemsbottom = (ProductsGridView) v.findViewById(R.id.gv_minefrag_itemsbottom);
        iv_minefrag_icon = (ImageView) v.findViewById(R.id.iv_minefrag_icon);
        tv_minefrag_nickname = (TextView) v.findViewById(R.id.tv_minefrag_nickname);
        myfans = (TextView) v.findViewById(R.id.myfans);
        myconcern = (TextView) v.findViewById(R.id.myconcern);
        // Login is checked first; if the profile has not arrived yet, the click does nothing after
        // that check.
        iv_minefrag_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断用户是否符合条件
                if (!CheckUtil.checkUser(getActivity())) {
                    return;
                }
                //如果用户信息不为空，将用户信息传递给下一个页面
                if (userInfoOld != null) {
                    Intent intent = new Intent(getActivity(), EditInfoActivity.class);
                    intent.putExtra("userinfo", userInfoOld);
                    startActivity(intent);

                }

            }
        });
        // The fans and follows links check only the user, not the network, unlike the top grid
        // entries.
        myfans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckUtil.checkUser(getActivity())) {
                    Intent intent = new Intent(getActivity(), FansListActivity.class);
                    startActivity(intent);
                }
            }
        });
        myconcern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckUtil.checkUser(getActivity())) {
                    Intent intent = new Intent(getActivity(), ConcernListActivity.class);
                    startActivity(intent);
                }
            }
        });

        //点击返回
        ib_mineinfo_back = (ImageButton) v.findViewById(R.id.ib_mineinfo_back);
        // Switches the host activity's tab group to rb_native, so the host layout must contain
        // rg_homeindex and rb_native.
        ib_mineinfo_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回原生界面
                ((RadioGroup) getActivity().findViewById(R.id.rg_homeindex)).check(R.id.rb_native);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("mine", "onResume: ");
        // With neither mobile nor Wi-Fi connected, no request is made. When online, the request is
        // sent before the token check. With an empty token the label is set to the not-logged-in
        // text at once, and a later onSuccess would overwrite it with the nickname.
        if (!CheckUtil.checkMobile(getActivity()) && !CheckUtil.checkWifi(getActivity())) {
            tv_minefrag_nickname.setText("未登录");

        } else {
            //请求服务器获取用户信息
            getDataFromServer();
            if (((MyApplication) getActivity().getApplication()).token.isEmpty()) {
                tv_minefrag_nickname.setText("未登录");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once per activity creation and captured as final so the bottom grid listener can
        // reuse it.
        final VersionUtil versionUtil = new VersionUtil(getActivity(), ((MyApplication) getActivity().getApplication()).getClient());
        // The titles and icons are parallel arrays: index i of each forms grid cell i, and that
        // position selects the switch case below. Reordering an entry means changing both arrays
        // and the matching case together.
        String[] stringsTop = new String[]{"我的直播", "我的下载", "我的订单",};
        String[] stringsBottom = new String[]{"设置", "反馈","检查版本更新","清除缓存"};
        int[] imgsTop = new int[]{R.drawable.mind_ico_meeting, R.drawable.mine_ico_download, R.drawable.mine_ico_order,};
        int[] imgsBottom = new int[]{R.drawable.mine_ico_setting, R.drawable.mine_ico_feedback,R.drawable.mine_ico_version, R.drawable.mine_ico_order,};
        MineGridAdapter gridAdapterTop = new MineGridAdapter(stringsTop, imgsTop, getActivity());
        MineGridAdapter gridAdapterBottom = new MineGridAdapter(stringsBottom, imgsBottom, getActivity());
        gv_minefrag_itemstop.setAdapter(gridAdapterTop);
        gv_minefrag_itemsbottom.setAdapter(gridAdapterBottom);
        //各配置项点击监听事件
        gv_minefrag_itemstop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only case 2 uses this shared intent; cases 0 and 1 build their own.
                Intent intent = new Intent();
                switch (position) {
                    case 0://我的直播
                        // Each top entry checks the network before login. When offline it shows a
                        // toast and breaks, so checkUser is never called.
                        if (!Util.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), "无网络，请联网后重试", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (CheckUtil.checkUser(getActivity())) {
                            Intent meetingIntent = new Intent(getActivity(), MyMeetingActivity.class);
                            startActivity(meetingIntent);
                        }
                        break;
                    case 1://我的下载
                        if (!Util.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), "无网络，请联网后重试", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (CheckUtil.checkUser(getActivity())) {
                            Intent downloadIntent = new Intent(getActivity(), MyDownloadActivity.class);
                            startActivity(downloadIntent);
                        }
                        break;
                    case 2://订单
                        if (!Util.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), "无网络，请联网后重试", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (CheckUtil.checkUser(getActivity())) {
                            intent.setClass(getActivity(), OrdersActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
        gv_minefrag_itemsbottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Settings opens without a network or login check; the profile extra is attached
                // only when it has loaded.
                Intent intent = new Intent();
                switch (position) {
                    case 0://设置
                        intent.setClass(getActivity(), SettingActivity.class);
                        if (userInfoOld!=null){
                            intent.putExtra("userinfo",userInfoOld);
                        }
                        startActivity(intent);
                        break;
                    case 1://反馈
                        if (!Util.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), "网络出错，请联网后重试", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        intent.setClass(getActivity(), FaqActivity.class);
                        startActivity(intent);
                        break;
                    case 2://检查版本更新，手动更新
                        // Feedback and version check share the same offline guard and toast. Cache
                        // clearing has no network guard.
                        if (!Util.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), "网络出错，请联网后重试", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // VersionUtil does the check through the application's shared HTTP client
                        // it was given at construction.
                        versionUtil.checkVersion("已经是最新版本");
                        break;
                    case 3://清除缓存
                        //添加对话框，点击确定进行清除缓存
                        DialogUtil dialogUtil = new DialogUtil(getActivity());
                        try {
                            dialogUtil.showDialog("清除缓存", "缓存大小为" + DataCleanManager.getTotalCacheSize(getActivity().getApplicationContext()) + ",是否清除缓存？", "确定", "取消", true);
                            dialogUtil.setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing runs only from the dialog's positive button, using
                                    // the application context rather than the activity.
                                    DataCleanManager.clearAllCache(getActivity().getApplicationContext());
                                    Toast.makeText(getActivity(), "缓存清理完成", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });


    }

    //服务器获取用户个人信息
    private void getDataFromServer() {
        //需要权限
        header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getActivity().getApplication()).token + "}");
        updateUserInfoUrl = Urlparams.API_URL + "user";
        ((MyApplication) getActivity().getApplication()).getClient().get(getActivity(), updateUserInfoUrl, new Header[]{header}, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset, both for logging and for
                // parsing.
                Log.e("userinfo", "onSuccess: " + new String(responseBody));
                Gson gson = new Gson();
                // Each successful response replaces the stored profile, so the avatar click and
                // the settings entry always see the latest fetch.
                userInfoOld = gson.fromJson(new String(responseBody), UserInfo.class);
                // With a null avatar the image view keeps whatever it showed before.
                if (userInfoOld.avatar != null) {
                    ImageLoader.getInstance().displayImage(userInfoOld.avatar, iv_minefrag_icon);
                }
                //无昵称时显示默认用户名
                tv_minefrag_nickname.setText(userInfoOld.nickname == null ? "农歌用户" + userInfoOld.id : userInfoOld.nickname);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }


}
