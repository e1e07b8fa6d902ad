/*
 * Lets a signed-in user fill in and publish a live meeting: name, intro, cover image, optional
 * PDF, category, time span, price, password and streaming mode. onCreate requests storage and
 * camera permissions, builds the bearer Authorization header from the application token and binds
 * the views. initData then loads the user profile and the category list and wires every handler,
 * while a camera preview runs behind the form through the SurfaceHolder callbacks. Cover and PDF
 * picks return through onActivityResult and are uploaded at once, keeping their URLs for
 * publishing. A successful publish may create a priced product, then opens the newest published
 * meeting and finishes.
 */
package com.calridex.agrisong;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingCategory;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.MyMeeting;
import com.calridex.agrisong.bean.UserInfo;
import com.calridex.agrisong.utils.BmpUtils;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.TimeUtils;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.HomeScrollView;
import com.calridex.agrisong.view.PickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the preview surface registered in findViews can open the
 * camera when it is created and release it when it is destroyed.
 */
public class PublishMeetingActivity extends BaseActivity implements SurfaceHolder.Callback{
    /**
     * List of the user's published meetings; after a successful publish getDataFromServer reads it
     * and opens its first entry.
     */
    private static final String MEETING_URL = Urlparams.API_URL + "published_meetings";

    // UI references
    private LinearLayout ll_publishmeeting_timepick;
    /**
     * Password row, made visible only when the profile reports experience equal to 1; its field is
     * still sent as group_no whatever its visibility.
     */
    private LinearLayout ll_password;
    private RelativeLayout rl_publishmeeting_addpic;
    private ImageButton ib_publishmeeting_back;
    private TextView tv_publishmeeting_category;
    private TextView pdfpath;
    private TextView tv_publishmeeting_location;
    private TextView tv_publishmeeting_meetingtime;
    private TextView tv_publishmeeting_pub;
    private TextView showMoreSetting;
    private Button bt_publishmeeting_conftime;
    private Button bt_publishmeeting_confcategory;
    private ImageView pdfadd;
    private ImageView iv_publishmeeting_cover;
    private EditText et_publishmeeting_password;
    private EditText et_publishmeeting_name;
    private EditText et_publishmeeting_briefintro;
    private EditText et_price;
    private HomeScrollView sv_publishmeeting;
    private PickerView pv_publishmeeting_category;
    private Switch liveStyle;
    private LinearLayout livedetail;

    /**
     * Built from the picked URI's path only to give the uploaded PDF a file name.
     */
    private File momentPdf;

    //直播模式选择
    private boolean isRtmp;

    //cover image url for meeting
    private String coverUrl = "";
    /**
     * Empty until a PDF upload returns errcode 0, then holds upload_url; sent as the single
     * element of the accessories array.
     */
    private String pdfUrl = "";

    //choosed meeting category number
    private int selectedCategory = -1;
    /**
     * Holds the names in the same order as categories, so an index found here is also the index
     * into categories.
     */
    private ArrayList<String> categorinames;

    //user level from server, sent along with the meeting
    private int userlevel;

    /**
     * Set once a cover upload returns errcode 0.
     */
    private boolean hasSentImg = false;

    //meeting location controlling
    private double meetingLongtitude = 121.48;
    /**
     * Sent as the meeting's longtitude and latitude; the address screen's result only changes the
     * location label text.
     */
    private double meetingLatitude = 31.22;

    //PublishMeeting Listener
    private PubLishMeetingListener listener;

    /**
     * Parsed from the categories response and null until that request succeeds, which the category
     * label's click handler checks before opening the picker.
     */
    private ArrayList<MeetingCategory> categories;

    //初始化默认的会议信息
    private String meetingName;

    //UtilityVariables
    private MyHttpHeader header;
    /**
     * Request code for the combined storage and camera request; onRequestPermissionsResult reacts
     * only to this code.
     */
    private static final int WRITE_PERMISSION_REQ_CODE = 2;

    private static final String TAG = "Publish";

    /**
     * Date, start hour, start minute, end hour and end minute pickers; each select listener copies
     * its text into the matching string field below.
     */
    private PickerView yearmd_pv,hour_start, min_start, hour_end, min_end;

    /**
     * These are set only by the picker select listeners; checkTime parses the four time parts and
     * the meeting time label is assembled from all five.
     */
    private String yearMonthDay;
    private String hourStart;
    private String minStart;
    private String hourEnd;
    private String minEnd;
    private String timeStart;

    public StringBuilder meetingTime;

    /**
     * Parsed from et_price in createGroup and left at 0 while the field is empty; a value above 0
     * leads to createVirtualProduct after publishing.
     */
    private double price;
    /**
     * Starts true because an empty price field counts as valid; the TextWatcher keeps it current
     * and checkData blocks publishing while it is false.
     */
    private boolean ispriceInputValid = true;
    /**
     * Shared by the add-picture area and the cover image so a tap on either starts the same crop
     * pick.
     */
    private View.OnClickListener picClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its boolean result is ignored: the layout loads either way, and a denial only produces
        // the toast in onRequestPermissionsResult.
        checkPublishPermission();
        setContentView(R.layout.activity_publishmeeting);
        //http请求头部包含授权信息
        header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
        // findViews must run before initData, which attaches listeners and data to the views it
        // looks up.
        findViews();
        initData();
    }


    /**
     * Looks up every widget except the category picker, which getCategoryData fetches once
     * categories arrive.
     */
    private void findViews() {
        /*
         *以下变量均给直播间高级设置或者展开的UI对象
         */
        sv_publishmeeting = (HomeScrollView) findViewById(R.id.sv_publishmeeting);

        /*
         * 时间选择器
         */
        ll_publishmeeting_timepick = (LinearLayout) findViewById(R.id.ll_publishmeeting_timepick);

        /*
         * UI widget声明
         */
        rl_publishmeeting_addpic = (RelativeLayout) findViewById(R.id.rl_publishmeeting_addpic);
        iv_publishmeeting_cover = (ImageView) findViewById(R.id.iv_publishmeeting_cover);

        et_publishmeeting_name = (EditText) findViewById(R.id.et_publishmeeting_name);
        et_publishmeeting_briefintro = (EditText) findViewById(R.id.et_publishmeeting_briefintro);

        tv_publishmeeting_category = (TextView) findViewById(R.id.tv_publishmeeting_category);
        tv_publishmeeting_meetingtime = (TextView) findViewById(R.id.tv_publishmeeting_meetingtime);
        tv_publishmeeting_location = (TextView) findViewById(R.id.tv_publishmeeting_location);
        ib_publishmeeting_back = (ImageButton) findViewById(R.id.ib_publishmeeting_back);
        tv_publishmeeting_pub = (TextView) findViewById(R.id.tv_publishmeeting_pub);

        bt_publishmeeting_conftime = (Button) findViewById(R.id.bt_publishmeeting_conftime);
        bt_publishmeeting_confcategory = (Button) findViewById(R.id.bt_publishmeeting_confcategory);
        showMoreSetting = (TextView) findViewById(R.id.showmoresetting);

        cameraView = (SurfaceView) findViewById(R.id.cameraview);
        surfaceholder = cameraView.getHolder();
        // Registering the callback lets surfaceCreated open the camera as soon as the surface
        // exists.
        surfaceholder.addCallback(this);

        liveStyle = (Switch)findViewById(R.id.livestyle);
        yearmd_pv = (PickerView) findViewById(R.id.yearmd_pv);
        hour_start = (PickerView) findViewById(R.id.hour_start);
        min_start = (PickerView) findViewById(R.id.min_start);
        hour_end = (PickerView) findViewById(R.id.hour_end);
        min_end = (PickerView) findViewById(R.id.min_end);
        pdfpath = (TextView) findViewById(R.id.pdfpath);
        pdfadd = (ImageView) findViewById(R.id.pdfadd);
        et_publishmeeting_password = (EditText)findViewById(R.id.et_publishmeeting_password);
        ll_password = (LinearLayout)findViewById(R.id.ll_password);
        livedetail = (LinearLayout)findViewById(R.id.livedetail);
        // The default LayoutTransition animates the live-details children as they appear,
        // disappear or change layout.
        LayoutTransition transition = new LayoutTransition();//每个View消失和出现所用的时间
        livedetail.setLayoutTransition(transition);
        et_price = (EditText)findViewById(R.id.et_price);
    }

    /**
     * 6.0权限适配：请求写文件和相机权限
     */
    private boolean checkPublishPermission() {
        // From Android 6.0 both permissions are checked at runtime; below that they are granted at
        // install, so the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> permissions = new ArrayList<String>();
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.CAMERA);
            }

            // Only the missing permissions are requested, in a single call; false means a request
            // is pending, true means both were already held or no runtime check applies.
            if(permissions.size() != 0){
                //请求权限方法
                String[] permission = permissions.toArray(new String[permissions.size()]);//将List转为数组
                ActivityCompat.requestPermissions(this, permission, WRITE_PERMISSION_REQ_CODE);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked, which is storage when it was missing and otherwise
        // camera, the first entry built in checkPublishPermission.
        if(requestCode == WRITE_PERMISSION_REQ_CODE){
            if(grantResults.length > 0){
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "授权失败,可前往设置手动开启权限", Toast.LENGTH_SHORT).show();
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 执行输入框判断,PublishMeeting 链接请求逻辑
    class PubLishMeetingListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (checkData()) {
                // Disabling the publish label prevents a second post while one is in flight;
                // createGroup's failure branches turn it back on.
                tv_publishmeeting_pub.setClickable(false);
                createGroup();
            }
        }
    }

    /**
     * Fires the profile and category requests, then wires all listeners and fills the time pickers
     * without waiting; userlevel, meetingName and categories stay empty until those responses
     * arrive on their callbacks.
     */
    private void initData() {
        //load data
        /*
         * 从后台获取用户名以及用户权限
         */
        String idUrl = Urlparams.API_URL + "user";

        ((MyApplication) getApplication()).getClient().get(this, idUrl, new Header[]{header}, null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Gson gson = new Gson();
                        // The profile JSON is parsed straight into UserInfo; experience,
                        // userlevel, nickname, username and mobile are read from it.
                        UserInfo userInfo = gson.fromJson(new String(responseBody), UserInfo.class);

                        if(userInfo.experience == 1){
                            ll_password.setVisibility(View.VISIBLE);
                        }

                        userlevel = userInfo.userlevel;

                        //没有设置名称需要设置一个默认名称，昵称，用户名或者手机号
                        if(userInfo.nickname != null && !"".equals(userInfo.nickname)){
                            // The default name falls back from nickname to username to part of the
                            // mobile number; createGroup uses it when the name field is empty.
                            meetingName = userInfo.nickname + "的直播";
                        }else if (userInfo.username != null && !"".equals(userInfo.username)){
                            meetingName = userInfo.username + "的直播";
                        }else {
                            // substring(7,11) takes characters 7 to 10, the last four of an
                            // 11-character number, so a number ending in 1234 gives "ng1234的直播".
                            meetingName = "ng" + userInfo.mobile.substring(7,11) +"的直播";
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });

        //获取类目信息
        getCategoryData();

        //init listener
        listener = new PubLishMeetingListener();

        // Validity is recomputed on every change, so ispriceInputValid always describes the
        // current text.
        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ss = s.toString();
                // Empty text passes so the price stays optional; "12" and "12.5" pass, while
                // "12.", ".5" and "-3" fail isNumeric.
                if ("".equals(ss.toString()) || isNumeric(ss.toString())) {
                    Log.d("qianwei", "afterTextChanged: valid");
                    ispriceInputValid = true;
                } else {
                    Log.d("qianwei", "afterTextChanged: invalid");

                    ispriceInputValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ib_publishmeeting_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Uses INVISIBLE rather than GONE, so the hidden advanced area keeps its space in the
        // layout while the label text swaps.
        showMoreSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!sv_publishmeeting.isShown()){
                    sv_publishmeeting.setVisibility(View.VISIBLE);
                    showMoreSetting.setText("隐藏");
                }else {
                    sv_publishmeeting.setVisibility(View.INVISIBLE);
                    showMoreSetting.setText("高级");
                }
            }
        });


        // isRtmp mirrors the switch state and is sent as ifrtmp 1 or 0 in createGroup.
        liveStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    isRtmp = true;
                }else{
                    isRtmp = false;
                }
            }
        });

        picClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                {

                    // The cover file sits at a fixed path and is deleted and recreated on each
                    // pick, so a new pick replaces the previous file; mkdirs creates the folder if
                    // needed.
                    momentPic = new File(Environment.getExternalStorageDirectory() + "/agrising/meetingcover.jpg");
                    if (momentPic.exists()) {
                        momentPic.delete();
                    }
                    momentPic.getParentFile().mkdirs();
                    try {
                        momentPic.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imageUri = Uri.fromFile(momentPic);

                    // The extras ask the gallery app to crop with an 11 by 5 aspect and write a
                    // 660 by 288 result to imageUri; whether they are honoured depends on the app
                    // that answers ACTION_PICK.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    //crop为true是设置在开启的intent中设置显示的view可以剪裁
                    intent.putExtra("crop", "true");

                    // aspectX,aspectY 是宽高的比例
                    intent.putExtra("scale", true);
                    intent.putExtra("aspectX", 11);
                    intent.putExtra("aspectY", 5);

                    // outputX,outputY 是剪裁图片的宽高
                    intent.putExtra("outputX", 660);
                    intent.putExtra("outputY", 288);

                    intent.putExtra("output", imageUri);

                    // The result returns to onActivityResult with request code 200, which uploads
                    // momentPic.
                    startActivityForResult(intent, 200);

                }
            }
        };

        pdfadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser lets the user pick any app that returns a PDF; the result comes back
                // with request code 300.
                Intent target = FileUtils.createGetContentIntent();
                target.setType("application/pdf");//选择pdf
                target = Intent.createChooser(target,"请选择应用程序");
                startActivityForResult(target,300);
            }
        });

        // Both views share one listener, so a tap on the empty area or on an existing cover starts
        // a new pick.
        rl_publishmeeting_addpic.setOnClickListener(picClickListener);
        iv_publishmeeting_cover.setOnClickListener(picClickListener);

        /**
         * 时间选择器初始化
         */
        List<String> years = new ArrayList<String >();
        TimeUtils.initYears(years);

        // Rotates the date list by half its length, moving the tail to the front size/2 times; for
        // example [a,b,c,d] becomes [c,d,a,b].
        for(int i=0;i<years.size()/2;i++){
            //将最后一个移动到第一个
            String tail = years.get(years.size()-1);
            years.remove(years.size()-1);
            years.add(0,tail);
        }

        // Minutes are offered only in quarter hours.
        String[] mins = new String[]{"00","15","30","45"};
        List<String> hours = TimeUtils.initTimes(24);
        List<String> hours_end = TimeUtils.initTimes(24);

        // Each hour list is rotated so the current hour sits at its middle; the end list centres
        // on the next hour, and the modulo wraps 23 to "00".
        adaptTimeData(hours, String.format("%02d",TimeUtils.CurrentHour));
        adaptTimeData(hours_end, String.format("%02d",(TimeUtils.CurrentHour+1)%24));

        yearmd_pv.setData(years);
        yearmd_pv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                yearMonthDay = text;
            }
        });

        hour_start.setData(hours);
        hour_start.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                hourStart = text;
            }
        });

        min_start.setData(Arrays.asList(mins));
        min_start.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                minStart = text;
            }
        });

        hour_end.setData(hours_end);
        hour_end.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                hourEnd = text;
            }
        });

        min_end.setData(Arrays.asList(mins));
        min_end.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                minEnd = text;
            }
        });

        //默认直播设置: 当前时间起，持续1小时
        long currentTime = System.currentTimeMillis();
        // The label defaults to now until one hour later, without rounding to quarter hours; at
        // 09:40 the text ends with "09:40-10:40".
        long currentTimeAfterOneHour = currentTime + 60*60*1000;
        Date date1 = new Date(currentTime);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-d HH:mm");
        Date date2 = new Date(currentTimeAfterOneHour);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        tv_publishmeeting_meetingtime.setText(sdf1.format(date1) + "-" + sdf2.format(date2));

        //时间选择间设置的点击显示与隐藏逻辑
        tv_publishmeeting_meetingtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap opens the pickers and confirm button; a second tap confirms like
                // the button, but keeps the pickers open with a toast when checkTime fails.
                if (ll_publishmeeting_timepick.getVisibility()==View.GONE){
                    ll_publishmeeting_timepick.setVisibility(View.VISIBLE);
                    bt_publishmeeting_conftime.setVisibility(View.VISIBLE);
                }else if(ll_publishmeeting_timepick.getVisibility()==View.VISIBLE){
                    //判断当前选择的时间是否合法
                    if(checkTime()){
                        // The label is rebuilt from the picked fields and is later sent unchanged
                        // as time by createGroup.
                        tv_publishmeeting_meetingtime.setText(yearMonthDay + " " + hourStart + ":" + minStart + "-" + hourEnd + ":" + minEnd);
                        ll_publishmeeting_timepick.setVisibility(View.GONE);
                        bt_publishmeeting_conftime.setVisibility(View.GONE);
                    }else{
                        Toast.makeText(PublishMeetingActivity.this,"起始时间需早于结束时间",Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        bt_publishmeeting_conftime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button only acts while the pickers are open, applying the same check
                // as the label's second tap.
                if(ll_publishmeeting_timepick.getVisibility()==View.VISIBLE){
                    //判断当前选择的时间是否合法
                    if(checkTime()){
                        tv_publishmeeting_meetingtime.setText(yearMonthDay + " " + hourStart + ":" + minStart + "-" + hourEnd + ":" + minEnd);
                        ll_publishmeeting_timepick.setVisibility(View.GONE);
                        bt_publishmeeting_conftime.setVisibility(View.GONE);
                    }else{
                        Toast.makeText(PublishMeetingActivity.this,"起始时间需早于结束时间",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        /*
         *直播类目点击事件设置
         */
        tv_publishmeeting_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // categories is null until the category request succeeds, and the picker field is
                // assigned in that same callback.
                if (categories == null){
                    Toast.makeText(PublishMeetingActivity.this, "类目获取中", Toast.LENGTH_SHORT).show();
                }else if(pv_publishmeeting_category.getVisibility() == View.GONE){
                    pv_publishmeeting_category.setVisibility(View.VISIBLE);
                    bt_publishmeeting_confcategory.setVisibility(View.VISIBLE);
                }else if (pv_publishmeeting_category.getVisibility()==View.VISIBLE){
                    pv_publishmeeting_category.setVisibility(View.GONE);
                    bt_publishmeeting_confcategory.setVisibility(View.GONE);
                    // selectedCategory is set only by the picker's select listener and indexes
                    // categories by matching name.
                    tv_publishmeeting_category.setText(categories.get(selectedCategory).name);
                }
            }

        });

        bt_publishmeeting_confcategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pv_publishmeeting_category.getVisibility()==View.VISIBLE){
                    pv_publishmeeting_category.setVisibility(View.GONE);
                    bt_publishmeeting_confcategory.setVisibility(View.GONE);
                    // Same close-and-label step as the category label's second tap.
                    tv_publishmeeting_category.setText(categories.get(selectedCategory).name);
                }
            }

        });

         /*
         * 直播地址点击事件设置
         */
        tv_publishmeeting_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address search with request code 201; its address extra becomes the
                // location label text.
                Intent intent = new Intent(PublishMeetingActivity.this,
                        SearchMeetingAddrActivity.class);
                startActivityForResult(intent, 201);
            }
        });

        // Publishing goes through PubLishMeetingListener, which validates and then calls
        // createGroup.
        tv_publishmeeting_pub.setOnClickListener(listener);
    }

    /**
     * Matches the whole string: digits, optionally followed by a dot and at least one more digit;
     * no sign, exponent, or leading or trailing dot.
     */
    public boolean isNumeric(String str){
        String reg = "^[0-9]+(\\.[0-9]+)?$";
        return str.matches(reg);
    }

    /**
     * Passed to the picker as the crop output target, pointing at momentPic.
     */
    private Uri imageUri;

    //直播封面
    private File momentPic;
    private SurfaceView cameraView;
    private SurfaceHolder surfaceholder;
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed.
     */
    private Camera camera;
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated: ");
        try {
            // Camera.open returns the first back-facing camera, or null when the device has none,
            // in which case no preview starts.
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                Camera.Parameters params = camera.getParameters();
                // Portrait turns the preview display and the JPEG rotation by 90 degrees;
                // landscape sets both to 0.
                if (this.getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE){
                    params.set("orientation","portrait");
                    camera.setDisplayOrientation(90);
                    params.setRotation(90);
                }else{
                    params.set("orientation","landscape");
                    camera.setDisplayOrientation(0);
                    params.setRotation(0);
                }
                camera.setParameters(params);
                camera.startPreview();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // If setup throws after opening, the opened camera is released; if opening itself
            // threw, the dialog shows the camera permission message instead.
            if (null != camera) {
                camera.release();
            } else {
                DialogUtil dialogUtil = new DialogUtil(PublishMeetingActivity.this);
                dialogUtil.showDialog("无法获取相机权限", "请前往应用权限管理页面授权后重试", "确定", "");
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed: ");
        // Stopping and releasing here frees the camera when the preview surface goes away.
        if (null != camera) {
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * Builds an intent to this app's system settings page: the application-details action with a
     * package URI from API 9, the legacy InstalledAppDetails activity on API 8 and below.
     */
    private Intent getAppDetailSettingIntent(){
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return localIntent;
    }

    /**
     * Compares hours and minutes of a single day, and the start must be strictly earlier:
     * 10:30-10:30 fails, 10:30-10:45 passes, 23:00-00:00 fails since 23 > 0.
     */
    private boolean checkTime(){
        int hs = Integer.parseInt(hourStart);
        int he = Integer.parseInt(hourEnd);
        int ms = Integer.parseInt(minStart);
        int me = Integer.parseInt(minEnd);
        if((hs > he) || (hs == he && ms >= me)){
            return false;
        }
        return  true;
    }

    /**
     * Gates only on the price field; createGroup supplies defaults for name, cover, category and
     * PDF.
     */
    private boolean checkData() {
        boolean legal = false;
        if(!ispriceInputValid){
            Toast.makeText(this,"请检查收费金额是否有误", Toast.LENGTH_SHORT).show();
        }else {
            legal = true;
        }
        return legal;
    }

    /*
     * 获取直播的全部类目信息
     */
    private void getCategoryData() {
        // Fetched without the Authorization header, unlike the other requests here.
        String categoryUrl = Urlparams.API_URL + "meeting_categories";
        //注意一定要检查URL的到尾部是不是有无“/”！！！！
        ((MyApplication) getApplication()).getClient().get( categoryUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Gson gson = new Gson();
                // TypeToken keeps the generic element type so Gson builds MeetingCategory items
                // from the response's categories array.
                Type listType = new TypeToken<ArrayList<MeetingCategory>>() {
                }.getType();
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    categories = gson.fromJson(object.getJSONArray("categories").toString(), listType);
                    categorinames = new ArrayList<String>();
                    for(MeetingCategory c : categories){
                        categorinames.add(c.name);
                    }
                    // The picker is looked up here rather than in findViews, so it stays null
                    // until this success callback runs.
                    pv_publishmeeting_category = (PickerView) findViewById(R.id.pv_publishmeeting_category);
                    pv_publishmeeting_category.setData(categorinames);
                    pv_publishmeeting_category.setOnSelectListener(new PickerView.onSelectListener() {
                        @Override
                        public void onSelect(String text) {
                            // indexOf maps the picked text back to its position; with duplicate
                            // names the first match wins.
                            selectedCategory = categorinames.indexOf(text);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 以当前时间从数组中取相应项置于所有项中间
     * @param data
     * @param desiredNum
     */
    private void adaptTimeData(List<String> data, String desiredNum){
        // Rotates the list in place until desiredNum sits at index size/2; with 24 hours, "20" at
        // index 20 moves head to tail 8 times, "03" at index 3 moves tail to head 9 times, and an
        // absent value gives index -1, so 13 tail-to-head moves.
        int index = data.indexOf(desiredNum);
        //1.当前日期小于总日期的中位数
        if(index < data.size()/2){
            for(int i=0;i<data.size()/2 - index;i++){
                //将最后一个移动到第一个
                String tail = data.get(data.size()-1);
                data.remove(data.size()-1);
                data.add(0,tail);
            }
        }else if(index > data.size()/2){
            for(int i=0;i<index - data.size()/2;i++){
                //将第一个移动到最后一个
                String head = data.get(0);
                data.remove(0);
                data.add(head);
            }
        }
    }

    /**
     * Called only after a successful publish, with MEETING_URL; parses the body as a MyMeeting
     * list and opens the first entry.
     */
    private void getDataFromServer(String meetingUrl) {

        ((MyApplication) getApplication()).getClient().get(this, meetingUrl, new Header[]{header}, null,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                //get data from server and use gson to parse data
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<MyMeeting>>() {
                }.getType();
                ArrayList<MyMeeting> meetings = gson.fromJson(new String(responseBody), listType);
                //后到的在前面，最前面的是最新的直播间
                jumpToMeetingdetail(meetings.get(0).id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Loads the full meeting, records whether the current user published it, then starts the
     * detail screen and finishes this one.
     */
    private void jumpToMeetingdetail(final int meetingId) {
        String getMeetingUrl = Urlparams.API_URL + "meetings/" + "" + meetingId;
        ((MyApplication) getApplication()).getClient().get(this, getMeetingUrl, new Header[]{header}, null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        //成功
                        Gson gson = new Gson();
                        MeetingDetail meeting = gson.fromJson(new String(responseBody), MeetingDetail.class);

                        //当前用户id和群主用户id相同，表示是创建者
                        boolean isCreater = Integer.toString(meeting.published_user_id).equals((((MyApplication) getApplication()).getSelfUserInfo().getID()))
                                ? true : false;

                        ((MyApplication) getApplication()).getSelfUserInfo().setIsCreater(isCreater);

                        // Passes the room number and the parsed MeetingDetail; since this activity
                        // finishes right away, no result returns here for request code 500.
                        startActivityForResult(new Intent(PublishMeetingActivity.this, MeetingDetailActivity.class)
                                .putExtra("roomnum", meetingId)
                                .putExtra("meeting", meeting), 500);

                        PublishMeetingActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }

                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
//相册操作代码
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            try {
                if (momentPic != null){
                    BmpUtils.cropImageNoPath(momentPic);
                }
                Toast.makeText(PublishMeetingActivity.this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();

                String postPicUrl = Urlparams.API_URL + "upload/image/resources";
                RequestParams params = new RequestParams();
                // Putting a File throws FileNotFoundException when the file is missing, which the
                // outer catch handles.
                params.put("image", momentPic);
                ((MyApplication) getApplication()).getClient().post(this, postPicUrl,
                        new Header[]{header}, params, null, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Log.e("image", "onSuccess " + new String(responseBody));
                                try {
                                    JSONObject object = new JSONObject(new String(responseBody));
                                    String errcode = object.getString("errcode");
                                    // Only errcode "0" counts as success: upload_url becomes
                                    // coverUrl, the cover view shows it and the add area hides;
                                    // any other outcome leaves the previous cover.
                                    if ("0".equals(errcode)) {
                                        hasSentImg = true;
                                        Toast.makeText(PublishMeetingActivity.this, "上传图片成功", Toast.LENGTH_SHORT).show();
                                        String url = object.getString("upload_url");

                                        coverUrl = url;

                                        iv_publishmeeting_cover.setVisibility(View.VISIBLE);
                                        ImageLoader.getInstance().displayImage(url, iv_publishmeeting_cover);

                                        rl_publishmeeting_addpic.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                            }

                        });

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }



        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            // Only the label changes; meetingLongtitude and meetingLatitude keep their values.
            tv_publishmeeting_location.setText(data.getStringExtra("address"));
        }

        // Unlike the cover and address branches, this one also handles a cancelled or failed pick,
        // with a hint to install a PDF app.
        if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK){
                try {
                    Uri uri = data.getData();
                    // The PDF goes to the same upload endpoint and field name as the cover image.
                    // It is read through the resolver, as pickers mostly answer a content URI
                    // whose path is no file; the path's last segment names the upload.
                    momentPdf = new File(uri.getPath());
                    String postPicUrl = Urlparams.API_URL + "upload/image/resources";
                    RequestParams params = new RequestParams();
                    // The library reads the resolver stream during the upload, and the final true
                    // lets it close the stream afterwards.
                    params.put("image", getContentResolver().openInputStream(uri), momentPdf.getName(), "application/pdf", true);

                    ((MyApplication) getApplication()).getClient().post(this, postPicUrl,
                            new Header[]{header},params, null, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Log.e("image", "onSuccess " + new String(responseBody));
                                    try {
                                        JSONObject object = new JSONObject(new String(responseBody));
                                        String errcode = object.getString("errcode");
                                        // On errcode "0" the returned URL is kept and the add icon
                                        // hidden, so only one PDF can be attached.
                                        if ("0".equals(errcode)) {
                                            Toast.makeText(PublishMeetingActivity.this, "上传PDF成功", Toast.LENGTH_SHORT).show();
                                            pdfUrl = object.getString("upload_url");
                                            pdfpath.setText("PDF上传成功！");
                                            pdfadd.setVisibility(View.GONE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                      Throwable error) {
                                    Toast.makeText(PublishMeetingActivity.this, "上传PDF失败", Toast.LENGTH_SHORT).show();

                                }

                            });
                } catch (Exception e) {
                    // Any exception, such as a URI the resolver cannot open, ends with the same
                    // failure toast.
                    e.printStackTrace();
                    Toast.makeText(PublishMeetingActivity.this, "上传PDF失败", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(PublishMeetingActivity.this, "若无法选择pdf文件，建议安装pdf相关软件后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //创建虚拟商品
    private void createVirtualProduct(int detailId, String meetingName, double price) {
        // Id, name and price go in as raw path segments; price uses the double's text form, so 9.9
        // gives "/9.9/" and 10 gives "/10.0/".
        String url = Urlparams.API_URL+"meetings_newitem/"+detailId+"/"+meetingName+"/"+price+"/";
        ((MyApplication) getApplication()).getClient().get(this,url,new Header[]{header},null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("qianwei", "createVirtualProduct onSuccess: " + new String(responseBody));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("qianwei", "createVirtualProduct onFailure: " + (responseBody == null ? "" : new String(responseBody)));
            }
        });
    }

    /**
     * 创建直播
     */
    private void createGroup() {
        // An empty field leaves price at its earlier value, 0 at first; any non-empty text already
        // passed isNumeric, so it parses.
        String priceStr = et_price.getText().toString();
        if (!priceStr.equals("")){
            price = Double.parseDouble(priceStr);
        }

        String publishMeetingUrl = Urlparams.API_URL + "meetings";
        RequestParams params = new RequestParams();
        // The cover key is always sent, as an empty string when no upload succeeded.
        if (coverUrl != null && !"".equals(coverUrl)){
            params.put("cover", coverUrl);
        }else{
            params.put("cover", "");
        }

        // An empty name field falls back to the profile-based meetingName.
        if(et_publishmeeting_name.getText() != null && !et_publishmeeting_name.getText().toString().equals("")){
            params.put("name", et_publishmeeting_name.getText().toString());
        }else{
            params.put("name", meetingName);
        }

        params.put("time", tv_publishmeeting_meetingtime.getText().toString());

        params.put("introduction", et_publishmeeting_briefintro.getText().toString());
        params.put("longtitude", meetingLongtitude);
        params.put("latitude", meetingLatitude);
        // selectedCategory is -1 when nothing was picked, in which case category id 1 is sent.
        params.put("category_id", selectedCategory >= 0 ? categories.get(selectedCategory).id : 1);
        // accessories is a one-element array, holding an empty string when no PDF was uploaded.
        String[] pdfurl = {pdfUrl};
        params.put("accessories",pdfurl);
        params.put("userlevel", userlevel);
        params.put("price",price);

        String password = et_publishmeeting_password.getText().toString();
        // The password field is sent as group_no even when empty.
        params.put("group_no", password);

        params.put("ifrtmp",isRtmp?1:0);

        ((MyApplication) getApplication()).getClient().post(this, publishMeetingUrl, new
                Header[]{header}, params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    Log.d("qianwei", "meetings:" + new String(responseBody));
                    String errcode = object.getString("errcode");
                    // On errcode "0" the label stays disabled while the flow continues to the new
                    // meeting's detail screen.
                    if ("0".equals(errcode)) {
                        Toast.makeText(PublishMeetingActivity.this, "发布成功", Toast.LENGTH_SHORT).show();

                        // The returned meeting supplies the id and name for the product created
                        // when price is above 0.
                        JSONObject meeting = object.getJSONObject("meeting");
                        if(price > 0) {
                            try {
                                createVirtualProduct(meeting.getInt("id"), meeting.getString("name"), price);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        getDataFromServer(MEETING_URL);
                    } else {
                        // A non-zero errcode re-enables publishing so the user can retry.
                        Toast.makeText(PublishMeetingActivity.this, "发布失败,请检查网络设置", Toast.LENGTH_SHORT).show();
                        tv_publishmeeting_pub.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An HTTP failure logs the status and body, then re-enables publishing.
                Log.d("Publish", "onFailure: statusCode=" + statusCode + "message=" + (responseBody == null ? "" : new String(responseBody)));
                Toast.makeText(PublishMeetingActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                tv_publishmeeting_pub.setClickable(true);
            }
        });
    }

}
