/*
 * Hosts the main screen and switches which of eight fragments is shown in one FrameLayout. The
 * bottom RadioGroup and two nav RadioGroups inside the native fragment's view all feed one
 * listener, which picks a target and calls switchContent; switchContent hides the current fragment
 * and adds or shows the target. A broadcast receiver follows meeting state and spins the round
 * play button while a meeting is active. Clicking that button either returns to the meeting or
 * opens meeting publishing, based on "userinfo" preference flags. Startup chooses the API base URL
 * and runs a version check; destroy logs out, clears meeting flags and ends the process.
 */
package com.calridex.agrisong;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.adapter.PriceDialogAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.PriceInfo;
import com.calridex.agrisong.fragment.CirusFragment;
import com.calridex.agrisong.fragment.MarketFragment;
import com.calridex.agrisong.fragment.MeetingFragment;
import com.calridex.agrisong.fragment.MineFragment;
import com.calridex.agrisong.fragment.NativeFragment;
import com.calridex.agrisong.fragment.NeighborActivity;
import com.calridex.agrisong.fragment.NewsFragment;
import com.calridex.agrisong.fragment.PriceInfoFragment;
import com.calridex.agrisong.fragment.TVFragment;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.MeetingUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.calridex.agrisong.utils.VersionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;

import de.hdodenhof.circleimageview.CircleImageView;

public class HomeActivity extends BaseActivity {

    /**
     * When a permission result with this code is granted, the version check runs again; a denial
     * shows a toast instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 99;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Fragment currently shown, compared by reference. It stays null until the first switchContent
     * call, which seeds it with nativeFragment.
     */
    private Fragment from = null;
    /**
     * Target chosen by the listener. It keeps its value between calls, so a branch that leaves it
     * unset, or an id of -1, switches to the previous target again, which is a no-op when that is
     * already shown.
     */
    private Fragment to;
    public RadioGroup rg_nav1, rg_nav2, rg_homeindex;
    private PriceInfoFragment priceInfoFragment;
    private NativeFragment nativeFragment;
    private MeetingFragment meetingFragment;
    private NewsFragment newsFragment;
    private CirusFragment cirusFragment;
    private TVFragment tvFragment;
    private MineFragment mineFragment;
    private MarketFragment marketFragment;
    private FrameLayout fl_fraglayout;
    private PriceInfo info;
    private GridView gv_pricedialog;
    private PopupWindow priceWindow;
    private View priceDialogView;
    private TextView tv_pricedialog_temp, tv_pricedialog_cond, tv_pricedialog_date;
    private PriceDialogAdapter priceAdapter;

    private String temp_weather;

    private String cond_weather;

    private String date_weather;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always exceed the 2000 ms window.
     */
    private long firstTime = 0;
    private CircleImageView rb_play;
    private boolean hasEntered = false;
    private String username;
    private String password;
    private CircleImageClickListener clickListener;
    private View view_home_guide;
    private boolean hasGotInfo = false;
    private ImageButton ib_mineinfo_back;
    private MyHttpHeader header;
    private Time time;
    private RotateAnimation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // On API 23 and up, location is requested at runtime, and the answer comes back through
        // onRequestPermissionsResult with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            //如果低于23
            PackageManager pkm = getPackageManager();
            int result = pkm.checkPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    "com.calridex.agrisong");
            if (result == PackageManager.PERMISSION_GRANTED) {
                //具有权限
            }
        }
        // Only the exact string "true" selects the test environment; a missing value or any other
        // text falls through to production.
        String iftest = SharedPreferenceUtil.getFromCache(getApplicationContext(), "userinfo", "iftest");
        rg_homeindex = (RadioGroup) findViewById(R.id.rg_homeindex);
        if ("true".equals(iftest)) {
            // A system property can override the test base URL. The green bottom bar marks test
            // mode on screen.
            Urlparams.API_URL = System.getProperty("agrisong.test.api", "http://203.0.113.10/api/");    //测试环境
            rg_homeindex.setBackgroundColor(Color.GREEN);
        } else {
            // API_URL is static, so every request built from Urlparams after this point uses the
            // URL chosen here.
            Urlparams.API_URL = System.getProperty("agrisong.api", "http://www.production.example/api/");
        }
        Log.d("HomeLog", Urlparams.API_URL);
        System.out.println(Urlparams.API_URL);
        //注册会议状态广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_IN_MEETING");
        intentFilter.addAction("ACTION_LEAVE_MEETING");
        // Registered here and unregistered in onDestroy, so these two calls must stay paired.
        registerReceiver(mBroadcastReceiver, intentFilter);
        // Each fragment is created once and reused; switchContent adds each one at most once and
        // afterwards only hides or shows it.
        marketFragment = new MarketFragment();//市场fragment
        mineFragment = new MineFragment();//用户fragment
        meetingFragment = new MeetingFragment();
        nativeFragment = new NativeFragment();
        priceInfoFragment = new PriceInfoFragment();
        newsFragment = new NewsFragment();//资讯fragment
        cirusFragment = new CirusFragment();
        tvFragment = new TVFragment();//TV fragment
        // Further down, the listener is attached before rb_native is checked, so that check fires
        // onCheckedChanged. switchContent(nativeFragment) then runs with from null: it replaces
        // the container with the native fragment, and since from now equals to, no second
        // transaction follows.
        rb_play = (CircleImageView) findViewById(R.id.rb_play);
        //主页布局
        fl_fraglayout = (FrameLayout) findViewById(R.id.fl_fraglayout);
        //设置监听
        rg_homeindex.setOnCheckedChangeListener(new MyRadioGroupCheckedListener());
        //set intial value
        rg_homeindex.check(R.id.rb_native);
        view_home_guide = findViewById(R.id.view_home_guide);
        clickListener = new CircleImageClickListener();
        rb_play.setOnClickListener(clickListener);
        // The update prompt can throw BadTokenException if the window cannot host a dialog yet;
        // catching it logs the problem and lets startup continue.
        try {
            //软件版本更新
            VersionUtil versionUtil = new VersionUtil(this, ((MyApplication) getApplication()).getClient());
            versionUtil.checkVersion("");
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            Log.d("UpdateLog", "软件更新提醒框无法正常弹出");
        }
    }

    /**
     * Opens ImageRecognitionActivity; the View parameter gives it the signature of a click
     * handler.
     */
    public void tv_recognize(View view) {
        Intent intent = new Intent(this, ImageRecognitionActivity.class);
        startActivity(intent);
    }

    public void neibtn(View view) {
        Intent intent = new Intent(this, NeighborActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The nav groups live inside the native fragment's view, so they are looked up and wired
        // only while it is the current fragment. Listener branches that call rg_nav1.clearCheck()
        // rely on this lookup having run at least once.
        if (from == nativeFragment) {
            rg_nav1 = (RadioGroup) from.getView().findViewById(R.id.rg_nav1);
            rg_nav1.setOnCheckedChangeListener(new MyRadioGroupCheckedListener());
            rg_nav2 = (RadioGroup) from.getView().findViewById(R.id.rg_nav2);
            rg_nav2.setOnCheckedChangeListener(new MyRadioGroupCheckedListener());
            // clearCheck fires the listener with id -1, which matches no case, so
            // switchContent(to) runs again with the last target.
            rg_nav1.clearCheck();
            rg_nav2.clearCheck();
        }
        // Together with onPause, this keeps the play button clickable only while the activity is
        // in the foreground.
        rb_play.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        rb_play.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用location
                }
                break;
        }
        // Checked after the switch as a separate if, so it runs whether or not the location case
        // matched.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //同意了权限申请，检查版本更新
                VersionUtil versionUtil = new VersionUtil(this, ((MyApplication) getApplication()).getClient());
                versionUtil.checkVersion("");
            } else {
                //拒绝了权限开启，提示用户
                Toast.makeText(this, "已拒绝文件读取权限,可前往设置手动开启", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Dims the whole window through its alpha attribute and also fades the bottom bar on its
        // own.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
        rg_homeindex.setAlpha(bgAlpha);
    }

    //拦截所有触摸事件，实现点击非空区域收回弹窗
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If any of MarketFragment's three popups is showing, the touch is consumed: all three are
        // dismissed and the event goes no further. Before the market fragment has been added, the
        // tag lookup returns null and touches pass through normally.
        boolean isMarketWindow = getMarketFragment() != null && (getMarketFragment().priceWindow.isShowing() || getMarketFragment().popupWindow.isShowing() || getMarketFragment().searchDropdownWindow.isShowing());
        if (isMarketWindow) {
            getMarketFragment().dismissPopWindow();
            getMarketFragment().dismissPriceDialog();
            getMarketFragment().dismissSearchWindow();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public MarketFragment getMarketFragment() {
        // The "market" tag is given only when switchContent first adds marketFragment.
        return (MarketFragment) getFragmentManager().findFragmentByTag("market");
    }

    public void switchContent(Fragment to) {
        if (from == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The first call always installs the native fragment, whatever the target, so there is
            // a fragment to hide.
            transaction.replace(R.id.fl_fraglayout, nativeFragment, "native");
            // Allowing state loss lets the switch commit even after instance state has been saved.
            transaction.commitAllowingStateLoss();
            from = nativeFragment;
        }

        // Example: from=native and to=market on first use hides native and adds market tagged
        // "market". Going back to native finds it already added, so market is hidden and native
        // shown, and both stay alive.
        if (from != to) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.fl_fraglayout, to, to == marketFragment ? "market" : null).commitAllowingStateLoss();
            } else {
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
            from = to;
        }
    }

    /**
     * 两次退出
     **/
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        // The first press shows a toast and records its time. A second press within 2000 ms sends
        // a HOME intent, which leaves this activity alive instead of finishing it.
        if (secondTime - firstTime > 2000) {
            Toast.makeText(HomeActivity.this, "再按一次回到桌面", Toast.LENGTH_SHORT).show();
            firstTime = secondTime;
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

    /**
     * 在SharedPreference中获取信息
     */
    private void getInfoFromCache() {
        // Loads the entered flag, and stops the play button's rotation when the cached state says
        // no meeting is active.
        this.hasEntered = SharedPreferenceUtil.getFromCache(getApplicationContext(), "userinfo", "hasentered", false);
        boolean isInMeeting = SharedPreferenceUtil.getFromCache(getApplicationContext(), "userinfo", "inmeeting", false);
        if (!isInMeeting) {
            stopPlayButtonRotation();
        }
    }

    //广播
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_IN_MEETING disables the play button, including
            // ACTION_LEAVE_MEETING; onResume enables it again.
            if (intent.getAction().equals("ACTION_IN_MEETING")) {
                // Cancelling the running animation first lets repeated in-meeting broadcasts
                // restart the spin instead of stacking animations.
                if (animation != null && animation.hasStarted()) {
                    animation.cancel();
                }
                String cover = intent.getStringExtra("meetingcover");
                // The cover is loaded only when the extra is non-empty; otherwise the button keeps
                // its current image.
                if (cover != null && !cover.isEmpty()) {
                    ImageLoader.getInstance().displayImage(cover, rb_play);
                }
                // Pivots at half the view's own width and height, so the button spins about its
                // centre, one full turn every 2000 ms, without end.
                animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(2000);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);
                animation.setFillBefore(true);
                rb_play.startAnimation(animation);
                rb_play.setOnClickListener(clickListener);
            } else {
                rb_play.setEnabled(false);
            }
            //接收AVSDK广播
            if (intent.getAction().equals("com.tencent.avsdk.ACTION_USER_LOGIN_SUCCESS")) {
            }
            // Persisting inmeeting=false makes the next play-button click take the publish branch
            // instead of returning to a meeting.
            if (intent.getAction().equals("ACTION_LEAVE_MEETING")) {
                stopPlayButtonRotation();
                //标记已离开会议
                SharedPreferenceUtil.saveToCache(HomeActivity.this, "userinfo", "inmeeting", false);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Tencent mTencent;
        // Ends the SDK login session and resets login and meeting/mic flags, so the next launch
        // starts logged out and outside any meeting.
        mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", getApplicationContext());
        mTencent.logout(getApplicationContext());

        ((MyApplication) getApplication()).loginSucc = false;
        SharedPreferenceUtil.saveToCache(this, "userinfo", "inmeeting", false);
        SharedPreferenceUtil.saveToCache(this, "userinfo", "micenabled", false);

        unregisterReceiver(mBroadcastReceiver);
        // Terminates the process after cleanup, so static state such as Urlparams.API_URL is
        // rebuilt on the next launch.
        System.exit(0);
    }

    //停止播放按钮的旋转动画
    private void stopPlayButtonRotation() {
        // animation stays null until the first in-meeting broadcast, hence the check.
        if (animation != null) animation.cancel();
    }

    //底部导航菜单选中变化监听
    class MyRadioGroupCheckedListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // i is the checked id, or -1 after clearCheck; -1 matches no case and falls through to
            // switchContent with the previous target.
            switch (i) {
                case R.id.rb_native:
                    to = nativeFragment;
                    break;
                case R.id.rb_market1:
                    // Market, cirus and news clear the first nav group so no nav item stays
                    // selected.
                    rg_nav1.clearCheck();
                    to = marketFragment;
                    break;
                case R.id.rb_meeting:
                    to = meetingFragment;
                    break;
                case R.id.rb_neighbor:
                    // Without a network the method returns before switchContent, so the shown
                    // fragment does not change even though rb_neighbor stays checked.
                    if (!Util.isNetworkAvailable(HomeActivity.this)) {
                        //无网络或网络较差
                        Toast.makeText(HomeActivity.this, "未连接网络或网络较差", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        to = priceInfoFragment;
                    }
                    break;
                case R.id.rb_mine:
                    to = mineFragment;
                    break;
                case R.id.rb_cirus:
                    rg_nav1.clearCheck();
                    to = cirusFragment;
                    break;
                case R.id.rb_news:
                    rg_nav1.clearCheck();
                    to = newsFragment;
                    break;

                //导航1
                case R.id.rb_nav1:
                    // Nav items forward to the bottom group. For rb_nav1: each clearCheck fires
                    // this listener with -1; check(rb_meeting) then re-enters it, sets
                    // to=meetingFragment and switches. The outer switchContent finds from==to and
                    // does nothing.
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    rg_homeindex.check(R.id.rb_meeting);
                    break;
                case R.id.rb_nav3:
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    rg_homeindex.check(R.id.rb_market1);
                    break;
                case R.id.rb_nav4:
                    // rb_nav4 and rb_nav5 keep the native fragment shown and only clear both nav
                    // selections.
                    to = nativeFragment;
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    break;
                case R.id.rb_nav5:
                    to = nativeFragment;
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    break;
                case R.id.rb_nav6:
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    rg_homeindex.check(R.id.rb_cirus);
                    break;
                case R.id.rb_nav7:
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    rg_homeindex.check(R.id.rb_neighbor);
                    break;
                case R.id.rb_nav8:
                    rg_nav1.clearCheck();
                    rg_nav2.clearCheck();
                    rg_homeindex.check(R.id.rb_news);
                    break;
            }
            switchContent(to);
        }
    }

    class CircleImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!Util.isNetworkAvailable(HomeActivity.this)) {
                //无网络或网络较差
                Toast.makeText(HomeActivity.this, "未连接网络或网络较差", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent;
            // The cached inmeeting flag, kept current by the broadcast receiver and onDestroy,
            // decides which branch runs.
            boolean isInMeeting = SharedPreferenceUtil.getFromCache(HomeActivity.this, "userinfo", "inmeeting", false);
            if (isInMeeting) {
                //读取麦克风状态
                boolean micEnabled = SharedPreferenceUtil.getFromCache(HomeActivity.this, "userinfo", "micenabled", false);
                String meetingId = SharedPreferenceUtil.getFromCache(HomeActivity.this, "userinfo", "meetingid");

                // meetingid must be stored as a numeric string, because Integer.parseInt throws on
                // null or non-digit text.
                MeetingUtil.backToMeetingDetail(Integer.parseInt(meetingId), micEnabled, HomeActivity.this);

            } else {
                // Publishing opens only when CheckUtil.checkUser passes; it is started with
                // request code 501.
                if (CheckUtil.checkUser(HomeActivity.this)) {
                    intent = new Intent(HomeActivity.this, PublishMeetingActivity.class);
                    startActivityForResult(intent, 501);
                }
            }
        }
    }
}
