/*
 * Runs one live meeting screen. The host creates an iLive room and viewers join it, and after
 * entry a one-second timer shows the time on air. A serialized MeetingDetail from the launching
 * intent supplies the room number, host identifier and request URLs. isCreater picks the host or
 * viewer path and decides which controls are visible. Comments are sent and fetched over HTTP,
 * shown in a bottom popup list and replayed as scrolling danmaku, polled every five seconds unless
 * the meeting status is 2. Room member events refresh the online count and the list behind the
 * member dialog, and a share sheet sends the meeting page to WeChat, QQ or the clipboard.
 */
package com.calridex.agrisong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.calridex.agrisong.adapter.MeetingCommentListAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingComment;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.avsdk.MemberInfo;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.wxapi.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMValueCallBack;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.connect.share.QQShare;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveCameraListener;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.ilivesdk.core.impl.ILVBRoom;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks forward to ILiveRoomManager, and onDestroy stops both timers and leaves the
 * room. Any new timer or room step added here must be undone there too.
 */
public class LiveActivity extends BaseActivity {
    private static final String TAG = "ILiveSDK";

    //视频渲染view
    private AVRootView avRootView;
    //直播计时定时器
    private Timer mVideoTimer;
    /**
     * The task that adds to mSecond; kept so onDestroy can cancel it together with mVideoTimer.
     */
    private VideoTimerTask mVideoTimerTask;
    //存放房间成员设置的list
    private ArrayList<MemberInfo> mMemberList;
    //直播时长
    private TextView broadcasting_time;
    //在线人数
    private TextView member_counts;
    //头像
    private CircleImageView head_icon;

    //分享到微信需要的appid
    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
    //微信分享实例
    private IWXAPI api;

    //弹窗
    private Dialog inviteDg;
    /**
     * Rebuilt on every member-list tap from the current mMemberList.
     */
    private MemberListDialog mMemberListDialog;

    //评论窗口
    private View commentView;
    /**
     * Bottom popup holding the comment list and input; built once in initViews and shown by
     * comment_btn.
     */
    private PopupWindow commentWindow;
    private TextView iv_meetingcomment_send;
    private EditText et_meetingcomment_content;
    /**
     * Built in onCreate from the application token and reused by the update and push-address
     * requests.
     */
    private MyHttpHeader header;

    //弹幕
    private IDanmakuView mDanmakuView;
    /**
     * Danmaku settings; it also supplies the factory addDanmaku uses, so initViews must create it
     * before any comment arrives.
     */
    private DanmakuContext mContext;
    /**
     * Empty parser from createParser(null); addDanmaku reads its displayer density to size text.
     */
    private BaseDanmakuParser mParser;

    private ListView lv_meetingcomment_content;
    /**
     * Latest waiting dialog; each showWaitingDialog call replaces the reference, so
     * dismissWaitingDialog closes only the newest one.
     */
    private ProgressDialog dialog;
    /**
     * Comment polling timer, created at most once per activity by comment_btn; commentTaskHasStart
     * guards that.
     */
    private Timer getCommentsTimer;
    private boolean commentTaskHasStart = false;

    //会议详情
    private MeetingDetail detail;
    /**
     * True when the intent marks this user as host; it chooses createRoom over joinRoom, keeps
     * host controls visible and suppresses viewer-only prompts.
     */
    boolean isCreater;
    /**
     * Seconds on air, written by the timer thread and read on the main thread by updateWallTime;
     * it is not reset when the room is entered again after a disconnect.
     */
    private long mSecond = 0;
    private String formatTime;
    /**
     * Mirrors the microphone state; starts true and is flipped by toggleMic before the SDK call.
     */
    private boolean bMicOn = true;
    private boolean bBeautyOn = false;
    /**
     * Empty until writeLiveCodeToSql succeeds; get_livepush_address does nothing while it is
     * empty.
     */
    private String livecode = "";
    private Tencent mTencent;
    /**
     * Comment count seen by the previous parseCommentData call, used to tell how many entries are
     * new; starting at 0 makes the first fetch treat every comment as new.
     */
    private int number=0;
    /**
     * Push URL taken from the errmsg field of the getpushurl reply.
     */
    private String pushAddressUrl;
    /**
     * Cover bitmap stored by getLiveCover's load callback; null until a load completes.
     */
    private Bitmap bmpForShare;

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PHONE_PERMISSIONS = 0;
    private static final int ENTER_AVROOM_FAILED = 10005;
    private static final int GROUP_DOES_NOT_EXIST  =10010;
    private static final int NOT_LOGIN_ILIVESDK = 6013;

    /**
     * Event ids matched against the eventid that onEndpointsUpdateInfo receives.
     */
    private static final int TYPE_MEMBER_CHANGE_IN = 1;                         //有成员加入房间
    private static final int TYPE_MEMBER_CHANGE_OUT = 2;                        //有成员离开房间
    private static final int TYPE_MEMBER_CHANGE_HAS_CAMERA_VIDEO = 3;           //有成员开启摄像头，此时可以去获取该用户信息
    private static final int TYPE_MEMBER_CHANGE_NO_CAMERA_VIDEO = 4;            //有成员关闭摄像头
    private static final int TYPE_MEMBER_CHANGE_HAS_AUDIO = 5;                  //有成员打开麦克风
    private static final int TYPE_MEMBER_CHANGE_NO_AUDIO = 6;                   //有成员关闭麦克风
    private static final int TYPE_MEMBER_CHANGE_HAS_SCREEN_VIDEO = 7;           //有成员开启屏幕分享
    private static final int TYPE_MEMBER_CHANGE_NO_SCREEN_VIDEO = 8;            //有成员关闭屏幕分享

    /**
     * The what value VideoTimerTask posts once per second.
     */
    private static final int UPDAT_WALL_TIME_TIMER_TASK = 1;

    /**
     * Join and leave events both refresh the online count from the chat group and the member list
     * from the server; camera, audio and screen events other than those handled below are ignored.
     */
    ILiveMemStatusLisenter iLiveMemStatusLisenter = new ILiveMemStatusLisenter() {
        @Override
        public boolean onEndpointsUpdateInfo(int eventid, String[] updateList) {
            switch (eventid) {
                case TYPE_MEMBER_CHANGE_IN:                                     //有成员加入房间
                    Log.d(TAG, "TYPE_MEMBER_CHANGE_IN:");
                    updateMemberCount();
                    getMeetingMemberList();
                    break;
                case TYPE_MEMBER_CHANGE_OUT:                                    //有成员离开房间
                    Log.d(TAG, "TYPE_MEMBER_CHANGE_OUT:");
                    updateMemberCount();
                    getMeetingMemberList();
                    break;
                case TYPE_MEMBER_CHANGE_HAS_CAMERA_VIDEO:                       //有成员开启摄像头，此时可以去获取该用户信息
                    break;
                case TYPE_MEMBER_CHANGE_NO_CAMERA_VIDEO:                        //有成员关闭摄像头
                    // Only viewers get this exit prompt; the host's own camera-off event shows
                    // nothing.
                    if(!isCreater) {
                        showTip("主播已经离开直播间");
                    }
                    break;
                case TYPE_MEMBER_CHANGE_HAS_AUDIO:                              //有成员打开麦克风
                    break;
                case TYPE_MEMBER_CHANGE_NO_AUDIO:                               //有成员关闭麦克风
                    break;
                case TYPE_MEMBER_CHANGE_HAS_SCREEN_VIDEO:                       //有成员开启屏幕分享
                    break;
                case TYPE_MEMBER_CHANGE_NO_SCREEN_VIDEO:                        //有成员关闭屏幕分享
                    // For a viewer, the end of screen sharing closes the activity right after the
                    // toast.
                    if(!isCreater) {
                        Toast.makeText(LiveActivity.this,"直播暂未开始",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
            }
            // Returns false for every event id.
            return false;
        }
    };

    /**
     * The hint is built non-cancelable, so after any disconnect the user must pick reconnect or
     * leave.
     */
    ILiveRoomOption.onRoomDisconnectListener roomDisconnectListener = new ILiveRoomOption.onRoomDisconnectListener() {
        @Override
        public void onRoomDisconnect(int errCode, String errMsg) {
            //房间断开，提示是否重新进入
            roomDisconnectHint("温馨提示","直播断开,是否重新进入直播",false);
        }
    };

    /**
     * Camera callbacks only log; createRoom registers them with the host options.
     */
    ILiveCameraListener iLiveCameraListener = new ILiveCameraListener() {
        @Override
        public void onCameraEnable( int cameraId ) {//开启本地摄像头预览
            Log.d(TAG, "onCameraEnable: ");
        }
        @Override
        public void onCameraDisable( int cameraId ) {//关闭本地摄像头预览
            Log.d(TAG, "onCameraDisable: ");
        }
        @Override
        public void onCameraPreviewChanged( int cameraId ) {//切换摄像头
            Log.d(TAG, "onCameraPreviewChanged: ");
        }
    };


    /**
     * Created while the activity is constructed on the main thread, so its callback runs there;
     * this lets updateWallTime touch views although each tick comes from a Timer thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case UPDAT_WALL_TIME_TIMER_TASK:
                    updateWallTime();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live);

        // Asks for missing runtime permissions; the request is asynchronous, so the room steps
        // below start without waiting for the answer.
        checkPermission();

        // Views must be bound before initViews and initAvRootView use them.
        findViews();

        // 将该app注册到微信
        api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
        // Registration lets api.sendReq in the share sheet reach the WeChat client.
        api.registerApp(APP_ID_WEIXIN);

        //保持屏幕一直亮着
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //设置http请求头部
        header = new MyHttpHeader("Authorization","Bearer{" + ((MyApplication)getApplication()).token +"}");

        //获取会议的信息对象
        Intent intent=getIntent();
        // detail must be present in the intent; initViews and the room and request steps read it
        // directly.
        detail = (MeetingDetail) intent.getSerializableExtra("detail");
        // A missing extra makes this user a viewer.
        isCreater = intent.getBooleanExtra("isCreater", false);

        // Runs after detail and isCreater are set, because it reads the avatar and hides host
        // controls based on them.
        initViews();

        initDate();

        // Only the waiting text depends on ifrtmp here; either dialog stays up until the create or
        // join callback dismisses it.
        if(detail.ifrtmp==0) {
            showWaitingDialog("正在进入直播间");
        } else {
            showWaitingDialog("正在获取推流地址");
        }

        // The meeting id serves as the iLive room number and, in updateMemberCount, as the chat
        // group id.
        int roomId = detail.id;
        String hostId =detail.publisher_identifier;
        Log.d(TAG, "roomId="+roomId+"  hostId="+hostId);

        if (isCreater) {
            createRoom(roomId, hostId);
        } else {
            joinRoom(roomId, hostId);
        }

        // Orientation is fixed before the view is handed to the SDK for rendering.
        avRootView.setAutoOrientation(false);
        //将渲染控件交给sdk，开始渲染画面
        ILiveRoomManager.getInstance().initAvRootView(avRootView);
    }
    @Override
    protected void onResume() {
        super.onResume();

        //sdk侧生命周期onResume
        ILiveRoomManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //sdk侧生命周期onPause
        ILiveRoomManager.getInstance().onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Both timers stop before the room is left, so no tick or poll runs against a destroyed
        // activity; quitRoom is asked for only when the SDK reports the room as entered.
        if (mVideoTimer != null) {
            mVideoTimer.cancel();
        }
        if(mVideoTimerTask != null) {
            mVideoTimerTask.cancel();
        }

        if (getCommentsTimer != null) {
            getCommentsTimer.cancel();
        }

        //退出直播时退出房间
        if(ILiveRoomManager.getInstance().isEnterRoom())
        startExitRoom();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        //QQ分享结果回调
        ShareListener myListener = new ShareListener();
        // Every activity result is passed to the QQ SDK, which reports a finished share to a new
        // ShareListener.
        Tencent.handleResultData(data, myListener);
    }

    public void findViews(){
        avRootView = (AVRootView)findViewById(R.id.av_root_view);// AVRootView渲染父控件
        head_icon = (CircleImageView) findViewById(R.id.head_icon);
        broadcasting_time = (TextView) findViewById(R.id.broadcasting_time);
        member_counts = (TextView) findViewById(R.id.member_counts);
        // IDanmakuView is an interface, so the layout view is cast to it; initViews looks it up
        // again before configuring it.
        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
    }

    public void initDate(){
        // Starts empty; getMeetingMemberList refills it in place, so the dialog built by
        // showMemberList sees the latest contents.
        mMemberList = new ArrayList<MemberInfo>();
    }

    public void initViews() {
        // An empty avatar string skips loading into head_icon.
        if(!"".equals(detail.avatar)) {
            ImageLoader.getInstance().displayImage(detail.avatar, head_icon);
        }

        // Viewers, and hosts whose meeting has ifrtmp 1, get no mic, camera-switch or beauty
        // buttons; this matches createRoom, which opens camera and mic automatically only when
        // ifrtmp is 0.
        if(!isCreater || detail.ifrtmp==1) {
            findViewById(R.id.mic_btn).setVisibility(View.GONE);
            findViewById(R.id.switch_cam).setVisibility(View.GONE);
            findViewById(R.id.beauty_btn).setVisibility(View.GONE);
        }

        //评论区域
        commentView = View.inflate(this, R.layout.dialog_meetingcomment, null);
        // Full width and content height; comment_btn anchors it at the bottom.
        commentWindow = new PopupWindow(commentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the input inside the popup can receive the keyboard.
        commentWindow.setFocusable(true);
        commentWindow.setOutsideTouchable(true);
        // A background drawable is needed for outside touches to dismiss the popup on older
        // Android versions.
        commentWindow.setBackgroundDrawable(new BitmapDrawable());
        commentWindow.setAnimationStyle(R.style.timepopwindow_anim_style);
        commentWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Resizes the popup when the keyboard opens so the input stays visible above it.
        commentWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final ImageButton ib_meetingcomment_dismiss = (ImageButton)commentView.findViewById(R.id.ib_meetingcomment_dismiss);
        iv_meetingcomment_send = (TextView) commentView.findViewById(R.id.tv_meetingcomment_send);
        et_meetingcomment_content = (EditText) commentView.findViewById(R.id.et_meetingcomment_content);
        lv_meetingcomment_content = (ListView) commentView.findViewById(R.id.lv_meetingcomment_content);

        ib_meetingcomment_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentWindow.isShowing()) {
                    commentWindow.dismiss();
                }
            }
        });
        // Touching the list pulls focus from the input, and the input's focus listener then hides
        // the keyboard; returning false lets the list still scroll.
        lv_meetingcomment_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lv_meetingcomment_content.requestFocus();
                return false;
            }
        });
        et_meetingcomment_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action button clears focus, which also hides the keyboard through
                // the focus listener; returning false keeps default action handling.
                et_meetingcomment_content.clearFocus();
                return false;
            }
        });
        et_meetingcomment_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false) {
                    hideSoftInput();
                }
            }
        });
        iv_meetingcomment_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Meetings with status 2 reject new comments; the same status makes comment_btn
                // fetch once instead of polling.
                if (detail.status == 2){
                    Toast.makeText(LiveActivity.this, "当前状态不允许评论", Toast.LENGTH_SHORT).show();
                }else {
                    // 获取输入的评论正文
                    String content = et_meetingcomment_content.getText().toString().trim();
                    // 判断输入内容不为空
                    if (!(content.isEmpty()) && !("0".equals(content))) {
                        //评论
                        String url_comment=Urlparams.API_URL+"meeting_messages/"+detail.id;
                        // Posts the text as content to meeting_messages/ plus the meeting id with
                        // a bearer token; the reply body is parsed as the full comment list.
                        RequestParams params=new RequestParams();
                        params.put("content",content);
                        MyHttpHeader header=new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
                        ((MyApplication) getApplication()).getClient().post(
                                LiveActivity.this , url_comment, new Header[]{header}, params, null, new AsyncHttpResponseHandler () {
                            @Override
                            public void onSuccess( int statusCode, Header[] headers, byte[]
                                    responseBody){
                                // On success the input is cleared and the reply is handled like a
                                // poll result, so the new comment also appears as danmaku.
                                et_meetingcomment_content.setText("");
                                parseCommentData(responseBody);
                            }

                            @Override
                            public void onFailure( int statusCode, Header[] headers, byte[]
                                    responseBody, Throwable error){
                                // The typed text stays in the input after a failure, so it can be
                                // sent again.
                                Toast.makeText(LiveActivity.this, "评论发送失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        // true entries stop scrolling and top-fixed danmaku from overlapping one another.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);

        mDanmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
        mContext = DanmakuContext.create();
        // Stroke outline of width 3, no merging of equal texts, and scroll speed and text size
        // both scaled by 1.2.
        mContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f)
                .setScaleTextSize(1.2f)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);

        // When the layout has no danmaku view the whole setup is skipped; addDanmaku then returns
        // early because mDanmakuView is null.
        if (mDanmakuView != null) {
            // An empty parser: the view starts with no items, and every entry is added later by
            // addDanmaku.
            mParser = createParser(null);
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }
                @Override
                public void drawingFinished() {
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }
                @Override
                public void prepared() {
                    // Preparation finishes asynchronously; drawing starts only once this callback
                    // reports the view ready.
                    mDanmakuView.start();
                }
            });
            mDanmakuView.setOnDanmakuClickListener(new IDanmakuView.OnDanmakuClickListener() {
                @Override
                public void onDanmakuClick(BaseDanmaku latest) {
                    Log.d("DFM", "onDanmakuClick text:" + latest.text);
                }
                @Override
                public void onDanmakuClick(IDanmakus danmakus) {
                    Log.d("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
                }
            });
            mDanmakuView.prepare(mParser, mContext);
            mDanmakuView.enableDanmakuDrawingCache(true);
            ((View) mDanmakuView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    public void startVideoTimerTask(){
        // A reconnect creates or joins the room again, so the timer of the first entry is cancelled.
        if (mVideoTimer != null) {
            mVideoTimer.cancel();
        }
        // Daemon timer, so it never keeps the process alive; the first tick comes after one
        // second, then one every second, each adding 1 to mSecond.
        mVideoTimer = new Timer(true);
        mVideoTimerTask = new VideoTimerTask();
        mVideoTimer.schedule(mVideoTimerTask,1000,1000);
    }

    //创建房间
    public void createRoom(int roomId,String hostId){
        // Host options: camera and mic open automatically only when ifrtmp is 0, member,
        // disconnect and camera listeners are attached, and the LiveMaster role is requested with
        // authBits -1L, which has every bit set.
        ILiveRoomOption hostOption = new ILiveRoomOption(hostId)
                .cameraId(1) //摄像头前置或后置
                .setRoomMemberStatusLisenter(iLiveMemStatusLisenter)
                .roomDisconnectListener(roomDisconnectListener)
                .cameraListener(iLiveCameraListener)            //摄像头事件回调
                .autoCamera(detail.ifrtmp == 0)  //是否自动打开摄像头
                .autoMic(detail.ifrtmp == 0)
                .highAudioQuality(true)//是否用高音质
                .autoFocus(true) //是否自动对焦
                .videoMode(1) //直播间中默认视频模式
                .controlRole("LiveMaster") //主播角色
                .authBits(-1L)//权限位
                .videoRecvMode(1);

        //创建房间
        ILiveRoomManager.getInstance().createRoom(roomId, hostOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "create room  ok");
                // Runs both on first entry and after a reconnect, closing the waiting dialog and
                // restarting the wall-time timer.
                dismissWaitingDialog();

                startVideoTimerTask();

                // Both ifrtmp branches register a live code of type main; only ifrtmp 1 also
                // reveals the ll_camera_live_show panel.
                if (detail.ifrtmp == 0) {
                    //从服务器获取url并设置
                    writeLiveCodeToSql("main");
                } else if (detail.ifrtmp == 1) {
                    writeLiveCodeToSql("main");

                    findViewById(R.id.ll_camera_live_show).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String module, final int errCode, final String errMsg) {
                // Any create failure closes the screen after a toast; this callback does not
                // retry.
                dismissWaitingDialog();
                Log.d(TAG, "onError: " + errCode + "  " + errMsg);
                Toast.makeText(LiveActivity.this, "创建直播房间失败", Toast.LENGTH_SHORT).show();
                finish();
                Log.d(TAG, module + "|create fail " + errCode + " " + errMsg);
            }
        });
    }

    //进入房间
    public void joinRoom(int roomId,String hostId){
        // Viewer options: no automatic camera or mic, Guest role with authBits 170L, and the same
        // member and disconnect listeners as the host, so viewers also get count updates and
        // reconnect prompts.
        ILiveRoomOption memberOption = new ILiveRoomOption(hostId)
                .autoCamera(false) // 成员角色这里不自动打开摄像头
                .setRoomMemberStatusLisenter(iLiveMemStatusLisenter)
                .roomDisconnectListener(roomDisconnectListener)
                .videoMode(1) //直播间中默认视频模式
                .controlRole("Guest")
                .authBits(170L)
                .videoRecvMode(1)
                .autoMic(false); // 这里是否开启麦克风
        ILiveRoomManager.getInstance().joinRoom(roomId,memberOption,new ILiveCallBack(){
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "join room  ok" + data);
                // Mirrors create success for the dialog and timer, but requests no live code.
                dismissWaitingDialog();
                startVideoTimerTask();
            }

            @Override
            public void onError(String module, final int errCode, final String errMsg) {
                // A failed join, including a failed rejoin from the disconnect prompt, finishes
                // the activity.
                dismissWaitingDialog();
                Toast.makeText(LiveActivity.this, "进入直播失败", Toast.LENGTH_SHORT).show();
                finish();
                Log.d(TAG, module + "|join fail " + errCode + " " + errMsg);
            }
        });
    }

    //退出房间
    public void startExitRoom() {
        // The result is only logged; onDestroy calls this as the activity goes away, so nothing
        // waits for it.
        ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "ILVB-SXB|quitRoom->success");
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.d(TAG, "ILVB-SXB|quitRoom->failed:" + module + "|" + errCode + "|" + errMsg);
            }
        });
    }

    //退出直播间提示
    private void showTip(String title,String message,boolean isCancelable){
        // Two-button alert where position 0, exit, finishes and the other choice just closes the
        // alert; isCancelable decides whether back or an outside tap may dismiss it.
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.Alert)
                .setTitle(title)
                .setMessage(message)
                .setDestructive("退出直播","暂不退出")
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                finish();
                                break;
                        }
                    }
                }).build()
                .setCancelable(isCancelable)
                .show();
    }

    /**
     * Viewer prompt used when the host's camera goes off; it is never cancelable.
     */
    private void showTip(String message) {
        showTip("温馨提示",message,false);
    }

    //重新进入直播间提示
    private void roomDisconnectHint(String title,String message,boolean isCancelable){
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.Alert)
                .setTitle(title)
                .setMessage(message)
                .setDestructive("重新连接","退出直播")
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Position 0 shows the waiting dialog and creates (host) or joins (viewer)
                        // the same room again; any other choice finishes the activity.
                        switch (position) {
                            case 0:
                                showWaitingDialog("正在重新进入直播");
                                if (isCreater) {
                                    // Uses the same meeting id and host identifier as onCreate, so
                                    // the room entered again is the original one.
                                    createRoom(detail.id, detail.publisher_identifier);
                                } else {
                                    joinRoom(detail.id, detail.publisher_identifier);
                                }
                                break;
                            default:
                                finish();
                                break;
                        }
                    }
                }).build()
                .setCancelable(isCancelable)
                .show();
    }

    //获取到推流推流后 复制连接提示框
    private void copyPushAddress(String title,String message){
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.Alert)
                .setTitle(title)
                .setMessage(message)
                .setDestructive("复制")
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position){
                            case 0:

                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // message is the push URL handed in by get_livepush_address, so
                                // the clipboard receives exactly that URL.
                                cm.setText(message);
                                Toast.makeText(LiveActivity.this,"复制成功",Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }).build()
                .setCancelable(true)
                .show();
    }

    //等待框
    private void showWaitingDialog(String waitingMessage) {
        // A new dialog per call that the user cannot cancel, so each path that shows it must
        // dismiss it in its callbacks.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(waitingMessage);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissWaitingDialog() {
        // Null only before the first dialog is shown; dismissing a dialog that is already closed
        // has no effect, which lets get_livepush_address dismiss in more than one callback.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    //直播计时
    private class VideoTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the view update goes through mHandler instead of
            // touching views here.
            mSecond++;
            mHandler.sendEmptyMessage(UPDAT_WALL_TIME_TIMER_TASK);
        }
    }

    private  void updateWallTime(){
        // Example: mSecond 3725 gives h 1, m 2, s 5 and the text 01:02:05, while mSecond 125 gives
        // 02:05 because zero hours are dropped.
        long h = mSecond / 3600;
        long m = (mSecond  % 3600 ) / 60;
        long s = (mSecond  % 3600 ) % 60;

        // Pads single digits with a leading zero; hours of 100 or more keep all their digits.
        String hs = h<10?"0"+h:""+h;
        String ms = m<10?"0"+m:""+m;
        String ss = s<10?"0"+s:""+s;

        if(hs.equals("00")){
             formatTime = ms +":"+ ss;
        }else {
            formatTime = hs +":"+ ms +":"+ ss;
        }

        if(broadcasting_time !=null) {
            broadcasting_time.setText(formatTime);
        }
    }

    private void updateVideoUrl(String videourl){
        // The video URL goes into the request path, not the body; an errcode of "0" marks success
        // and anything else is only logged.
        String url = Urlparams.API_URL + "meetings/" + detail.id + "/" + videourl + "/updatevideo";
        ((MyApplication) getApplication()).getClient().post(
                this , url, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[]
                    responseBody){
                try{
                    // A missing errcode field or a non-JSON body ends in the JSONException
                    // handler.
                    JSONObject object = new JSONObject( new String( responseBody ) );
                    String errcode = object.getString( "errcode" );
                    if(!"0".equals( errcode )){
                        Log.d( TAG, "updateVideoUrl failed" );
                    }else{
                        Log.d( TAG, "updateVideoUrl success" );
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                Log.e( TAG, "updateVideoUrl请求异常" );
            }
        } );
    }

    private void updateLivePlayUrl(String liveUrl){
        // Same request shape as updateVideoUrl but ending in updatelive; writeLiveCodeToSql calls
        // it with the live code it received.
        String url = Urlparams.API_URL  +"meetings/" + detail.id + "/" + liveUrl + "/updatelive";
        ((MyApplication) getApplication()).getClient().post(
                this , url, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[]
                    responseBody){
                try{
                    JSONObject object = new JSONObject( new String( responseBody ) );
                    String errcode = object.getString( "errcode" );
                    if(!"0".equals( errcode )){
                        Log.d( TAG, "updateLivePlayUrl failed" );
                    }else{
                        Log.d( TAG, "updateLivePlayUrl success" );
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                Log.d( "LiveDebug", "updateLivePlayUrl请求异常" );
            }
        } );
    }

    void checkPermission() {
        List<String> permissionsList = new ArrayList<>();
        // Below API 23 permissions are granted at install time, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission( Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.CAMERA );
            }
            if (checkSelfPermission( Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.RECORD_AUDIO );
            }
            if (checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.READ_PHONE_STATE );
            }
            if (checkSelfPermission( Manifest.permission.MODIFY_AUDIO_SETTINGS ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.MODIFY_AUDIO_SETTINGS );
            }
            if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            }
            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add( Manifest.permission.ACCESS_FINE_LOCATION );
            }
            // Only missing permissions are requested, all in one system dialog, under
            // REQUEST_PHONE_PERMISSIONS.
            if (permissionsList.size() != 0) {
                requestPermissions( permissionsList.toArray( new String[permissionsList.size()] ),
                        REQUEST_PHONE_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Only grantResults[0] is checked, which belongs to the first permission in request order;
        // CAMERA is first whenever it was missing.
        if (requestCode == REQUEST_PHONE_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "摄像头权限被拒绝,请前往设置打开", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    public void btn_back(View view) {
        // The back button asks before leaving, and unlike the room prompts this alert may be
        // cancelled.
        showTip("退出直播","正在直播中,确定要退出直播吗？",true);
    }

    public void comment_btn(View view) {
        // The popup opens at once, and comments load into its list asynchronously.
        commentWindow.showAtLocation(view , Gravity.BOTTOM, 0, 0);
        if (detail.status == 2){
            getMeetingComment();
        }else {
            // Polling starts immediately, repeats every 5000 ms and is started only once; later
            // taps just reopen the popup.
            if(!commentTaskHasStart) {
                getCommentsTimer = new Timer(true);
                getCommentsTimer.schedule(new GetCommentsTask(), 0, 5000);
                commentTaskHasStart = true;
            }
        }
    }

    public void switch_cam(View view) {
        switchCamera();
    }

    public void mic_btn(View view) {
        if(bMicOn) {
            // The icon follows the state the mic is about to enter: while it is on, the closed
            // icon is set before toggleMic switches it off.
            view.setBackgroundResource(R.drawable.icon_mic_close);
        } else {
            view.setBackgroundResource(R.drawable.icon_mic_open);
        }

        toggleMic();
    }

    public void share_btn(View view) {
        shareByWeixin();
    }

    public void beauty_btn(View view) {
        // Off sets beauty and whitening to 0 and on sets 60 and 50; the flag flips only after the
        // SDK calls.
        if(bBeautyOn) {
            ILiveSDK.getInstance().getAvVideoCtrl().inputBeautyParam(0);
            ILiveSDK.getInstance().getAvVideoCtrl().inputWhiteningParam(0);
            view.setBackgroundResource(R.drawable.icon_beauty_png);
        } else {
            ILiveSDK.getInstance().getAvVideoCtrl().inputBeautyParam(60);
            ILiveSDK.getInstance().getAvVideoCtrl().inputWhiteningParam(50);
            view.setBackgroundResource(R.drawable.icon_beauty_pressed);
        }

        bBeautyOn = !bBeautyOn;
    }

    public void tv_showmemberlist(View view) {
        showMemberList();
    }

    public void get_livepush_address(View view) {
        String get_livepush_address_url = Urlparams.API_URL + "getpushurl";
        // Does nothing until writeLiveCodeToSql has stored a live code.
        if(!"".equals(livecode)) {
            showWaitingDialog("正在获取推流地址");
            RequestParams params = new RequestParams();
            params.put("livecode", livecode);

            ((MyApplication) getApplication()).getClient().get(
                    this , get_livepush_address_url, new Header[]{header}, params, new AsyncHttpResponseHandler () {
                @Override
                public void onSuccess( int statusCode, Header[] headers, byte[]
                        responseBody){
                    dismissWaitingDialog();
                    try{
                        JSONObject object = new JSONObject( new String( responseBody ) );
                        String errcode = object.getString( "errcode" );
                        if(!"0".equals( errcode )){
                            Log.d( TAG, "get_livepush_address failed" );
                        }else{
                            Log.d( TAG, "get_livepush_address success" + object.getString( "errmsg" ) );
                            // The push URL arrives in the errmsg field when errcode is "0".
                            pushAddressUrl = object.getString( "errmsg" );
                            copyPushAddress("复制推流地址", pushAddressUrl);
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                    dismissWaitingDialog();
                }

                @Override
                public void onFinish(){
                    // onFinish follows both success and failure, so the dialog closes on every
                    // outcome.
                    dismissWaitingDialog();
                }
            } );
        }
    }

    public void switchCamera(){
        // A current id of -1 returns at once; otherwise id 0 switches to 1 and any other id
        // switches to 0.
        if(ILiveRoomManager.getInstance().getCurCameraId() == -1){
            return;
        }

        int result ;

        if(ILiveRoomManager.getInstance().getCurCameraId()== 0){
            result = ILiveSDK.getInstance().getAvVideoCtrl().switchCamera(1, new AVVideoCtrl.SwitchCameraCompleteCallback());
        }else {
            result = ILiveSDK.getInstance().getAvVideoCtrl().switchCamera(0, new AVVideoCtrl.SwitchCameraCompleteCallback());
        }

        Log.d(TAG, "CameraId = " + ILiveRoomManager.getInstance().getCurCameraId() + "  result = " + result);
    }

    public void toggleMic(){
        // The flag is flipped first so enableMic receives the new state; the result code is only
        // logged.
        bMicOn = !bMicOn;
        int result= ILVBRoom.getInstance().enableMic(bMicOn);
        Log.d(TAG, "toggleMic->change mic:" + bMicOn + " result = " + result);
    }

    public void getLiveCover(){
        // Loads asynchronously; only a completed load updates bmpForShare, while failure or cancel
        // leave the previous value.
        ImageLoader.getInstance().loadImage(detail.cover, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                bmpForShare = bitmap;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    public void updateMemberCount(){
        // The group id is the meeting id as a string; on success the count shown is the size of
        // the returned member list.
        TIMGroupManager.getInstance().getGroupMembers(""+detail.id,
                new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
                    @Override
                    public void onError(int i, String s) {
                        Log.d(TAG,"get MemberList error,code="+i+" message="+s);
                    }
                    @Override
                    public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                        Log.d(TAG,"get MemberList success" + timGroupMemberInfos.toString());
                        member_counts.setText(""+timGroupMemberInfos.size());
                        for (TIMGroupMemberInfo member:timGroupMemberInfos) {
                            Log.d(TAG,"user="+member.getUser()+" namecard="+member.getNameCard()+" customs="+member.getCustomInfo());
                        }
                    }
                });
    }

    public void getMeetingMemberList(){
        String getMeetingMemberListUrl = Urlparams.API_URL + "meetings/" +detail.id+ "/getuserMeeting";
        ((MyApplication) getApplication()).getClient().get(getMeetingMemberListUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The list is cleared and refilled in place, so a dialog already holding it sees
                // the new members; a reply that fails partway leaves only the entries parsed so
                // far.
                if(!mMemberList.isEmpty()) {
                    mMemberList.clear();
                }
                String jsonString = new String(responseBody);
                try {
                    JSONArray members = new JSONArray(jsonString);
                    int length = members.length();
                    for(int i=0; i<length; i++){
                        JSONObject userinfo =  members.getJSONObject(i);
                        String mobileNumber = userinfo.getString("mobile");
                        String nickname = userinfo.getString("nickname");
                        int userType = userinfo.getInt("type");
                        String imagePath = userinfo.getString("avatar");
                        String thirdId = userinfo.getString("thirdid");
                        //当前普通用户
                        if(userType == 0){
                            // JSONObject.getString returns the text "null" for a JSON null, so
                            // such users get a name from the last four digits of their mobile:
                            // 5550001234 becomes ng1234.
                            if("null".equals(nickname)){
                                int mobileNumberLength = mobileNumber.length();
                                String  mobileNumberSuffix= mobileNumber.substring(mobileNumberLength-4,mobileNumberLength);
                                mMemberList.add(new MemberInfo(mobileNumber,"ng" + mobileNumberSuffix,imagePath));
                            }else{
                                mMemberList.add(new MemberInfo(mobileNumber,nickname,imagePath));
                            }
                        }else{
                            // Users of any type other than 0 are keyed by thirdid instead of
                            // mobile.
                            mMemberList.add(new MemberInfo(thirdId,nickname,imagePath));
                        }
                    }
                    if(mMemberList == null){
                        Log.d(TAG, "mMemberList == null");
                    }else{
                        for(MemberInfo info : mMemberList){
                            Log.d(TAG , info.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    public void showMemberList(){
        // A fresh dialog each time, built from the current mMemberList and the host flag.
        mMemberListDialog = new MemberListDialog(this,R.style.dialog,mMemberList,mMemberList,isCreater);
        mMemberListDialog.show();
    }

    /**
     * Fetches the full comment list for this meeting and hands it to parseCommentData; failures
     * are ignored, so while polling the next tick simply tries again.
     */
    private void getMeetingComment() {
        //获取评论的url
        String getCommentUrl = Urlparams.API_URL + "meeting_messages/" + detail.id;
        ((MyApplication) getApplication()).getClient().get(getCommentUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                parseCommentData(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void writeLiveCodeToSql(final String dataType){
        String getLiveCodeUrl = Urlparams.API_URL + "get_live_code";
        final RequestParams params = new RequestParams();
        // room_num is the meeting id, username is sent only when the host identifier is set, and
        // datatype is "main" when called from createRoom.
        params.put("room_num",detail.id);
        if(detail.publisher_identifier != null) {
            params.put("username", detail.publisher_identifier);
        }
        params.put("datatype",dataType);

        MyHttpHeader header=new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");

        ((MyApplication) getApplication()).getClient().get(
                this , getLiveCodeUrl, new Header[]{header}, params, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[]
                    responseBody){
                try{
                    JSONObject object = new JSONObject( new String( responseBody ) );
                    // Success needs field erro equal to "0"; the code is then stored for
                    // push-address requests and sent to updateLivePlayUrl.
                    String errorCode = object.getString( "erro" );
                    String live_code = object.getString( "live_code" );
                    if("0".equals( errorCode )&&  live_code != null){
                        Log.d( TAG, "live_code: " + live_code );
                        updateLivePlayUrl( live_code );
                        livecode = live_code;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                // Logs the body when there is one, or the text null.
                Log.d( TAG, "onFailure: " + "message" + (responseBody == null ? "null" : new String( responseBody )) + "   statusCode=" + statusCode );
            }
        } );
    }

    private void parseCommentData(byte[] responseBody){
        // Expects a JSON array of MeetingComment; a body that fails to parse is logged and leaves
        // list, danmaku and number unchanged.
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<MeetingComment>>() {
        }.getType();
        ArrayList<MeetingComment> comments = null;
        try {
            comments = gson.fromJson(new String(responseBody), listType);
        } catch (Exception e) {
            Log.d("LiveDebug", "com.google.gson.JsonSyntaxException happened in method parseCommentData");
        }
        if (comments != null){
            SharedPreferences sp = getSharedPreferences("commentNum",MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Example: with number 3 and 5 comments, the list adapter is rebuilt and danmaku are
            // added for indices 0 and 1, since 5 - 3 = 2. An equal or smaller count changes
            // neither the list nor the danmaku.
            if (number < comments.size()){
                MeetingCommentListAdapter adapter = new MeetingCommentListAdapter(comments, LiveActivity.this);
                lv_meetingcomment_content.setAdapter(adapter);
                for (int i = 0; i < comments.size() - number;i++){
                    // Comments whose content is "0" stay in the list but never become danmaku.
                    if (!comments.get(i).content.equals("0")) {
                        if (mDanmakuView != null){
                            addDanmaku(false,comments.get(i).content,mDanmakuView);
                        }
                    }
                }
            }
            // The size is stored in the commentNum preferences under key comment and read straight
            // back into number, which then equals the size just parsed.
            editor.putInt("comment",comments.size());
            editor.commit();
            number = sp.getInt("comment",0);
        }
    }

    private void addDanmaku(boolean islive,String dmstring,IDanmakuView danview) {
        // Every comment becomes a right-to-left scrolling item.
        BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || mDanmakuView == null) {
            return;
        }
        danmaku.text = dmstring;
        danmaku.padding = 5;
        danmaku.priority = 1;  // 一定会显示
        danmaku.isLive = islive;
        // Scheduled 1000 ms past the view's current time, so it appears about a second later.
        danmaku.time = mDanmakuView.getCurrentTime() + 1000;
        // Scales with screen density: at density 3.0 the size is 25 x 2.4 = 60.
        danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
        // The color comes from calcNameColor, so equal texts get the same color.
        danmaku.textColor = calcNameColor(dmstring);
        danmaku.textShadowColor = Color.WHITE;
        danview.addDanmaku(danmaku);
    }

    private BaseDanmakuParser createParser(InputStream stream) {
        // A null stream gives a parser over an empty Danmakus set, which is what initViews uses;
        // otherwise the stream is loaded with the Bili loader and parsed.
        if (stream == null) {
            return new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;
    }

    private int calcNameColor(String strName) {
        if (strName == null) {
            // A null text maps to color value 0.
            return 0;
        }
        byte code = 0;

        // XORs every byte of the text, and the low three bits then pick one of eight colors; for
        // example "ab" gives 0x61 ^ 0x62 = 0x03, so colorSendName3.
        byte[] byteArr = strName.getBytes();
        for (int index = 0; index < byteArr.length; ++index) {
            code ^= byteArr[index];
        }

        switch (code & 0x07) {
            case 0 :
                return getResources().getColor(R.color.colorSendName);

            case 1 :
                return getResources().getColor(R.color.colorSendName1);

            case 2 :
                return getResources().getColor(R.color.colorSendName2);

            case 3 :
                return getResources().getColor(R.color.colorSendName3);

            case 4 :
                return getResources().getColor(R.color.colorSendName4);

            case 5 :
                return getResources().getColor(R.color.colorSendName5);

            case 6 :
                return getResources().getColor(R.color.colorSendName6);

            case 7 :
                return getResources().getColor(R.color.colorSendName7);
            default:
                return getResources().getColor(R.color.colorSendName);
        }
    }

    public void shareByWeixin() {
        // Starts loading the cover for later shares; this call goes on with whatever bmpForShare
        // holds now, using a bundled transparent image when it is null.
        getLiveCover();

        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.livemeeting.example/meeting/meeting_detail.php?id=" + detail.id;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = detail.name;
        msg.description = detail.introduction;
        byte[] bitmapBytes = Util.bmpToByteArray(bmpForShare == null ? BitmapFactory.decodeResource(getResources(),R.drawable.transparentpix) : bmpForShare, false);
        // Thumbnails over 32000 bytes are scaled in both dimensions by 32000 divided by their
        // size, so a 64000-byte image gets factor 0.5, half width and half height, and is encoded
        // again.
        if (bitmapBytes.length > 32000){
        //需要压缩
            float scale = (float)32000/(float)(bitmapBytes.length);//缩小比例
            Matrix matrix = new Matrix();
            matrix.postScale(scale,scale);
            Log.e("ILiveSDK","shareByweixin: width:" + bmpForShare.getWidth() + "height:" + bmpForShare.getHeight());
            Bitmap resizeBmp = Bitmap.createBitmap(bmpForShare, 0, 0, bmpForShare.getWidth(), bmpForShare.getHeight(), matrix, false);
            bitmapBytes = Util.bmpToByteArray(resizeBmp,true);
            Log.e("ILiveSDK","shareByWeixin:resized " + bitmapBytes.length);
        }
        msg.thumbData = bitmapBytes;
        Log.e("ILiveSDK", "shareByWeixin: " + msg.thumbData.length);

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "webpage" followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;

        // One action sheet for all targets; the WeChat request is built before it opens, and only
        // its scene differs between friends and timeline.
        new AlertView.Builder().setContext(this)
                .setStyle(AlertView.Style.ActionSheet)
                .setTitle(null)
                .setMessage(null)
                .setCancelText("取消")
                .setDestructive("微信好友","朋友圈","QQ好友","QQ空间","复制分享链接")
                .setOthers(null)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position){
                            case 0:
                                //微信好友
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                api.sendReq(req);
                                break;
                            case 1:
                                //朋友圈
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                api.sendReq(req);
                                break;
                            case 2:
                                //QQ好友
                                shareToQQorQzone(false);
                                break;
                            case 3:
                                //QQ空间
                                shareToQQorQzone(true);
                                break;
                            case 4:
                                //复制分享链接
                                copyLinks();
                                break;
                        }
                    }
                }).build()
                .setCancelable(true)
                .show();

    }

    private void regToQQ(){
        // Created lazily by the first QQ share and reused afterwards.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);//初始化QQ接口
    }
    
    private void shareToQQorQzone(boolean flag) {
        if (mTencent == null){
            regToQQ();
        }
        // Only shows a toast; the share is still attempted afterwards.
        if (mTencent.isSessionValid() && mTencent.getOpenId() == null){
            Toast.makeText(this, "还未安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://www.livemeeting.example/meeting/meeting_detail.php?id=" + detail.id);
        params.putString(QQShare .SHARE_TO_QQ_TITLE, detail.name);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  detail.introduction);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, detail.cover);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "农歌应用");
        // true adds the flag that opens the Qzone target; false shares to a QQ friend.
        if (flag)params.putInt(QQShare.SHARE_TO_QQ_EXT_INT,QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
        // The outcome returns through onActivityResult, which routes it to a ShareListener.
        mTencent.shareToQQ(this, params, new ShareListener());
    }

    private void copyLinks(){
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The same page link used by the WeChat and QQ shares.
        cm.setText("http://www.livemeeting.example/meeting/meeting_detail.php?id=" + detail.id);
        Toast.makeText(this, "已复制到剪贴板",Toast.LENGTH_SHORT).show();
    }

    private String buildTransaction(final String type) {
        // The millisecond suffix keeps transaction strings distinct between requests; a null type
        // yields just the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void hideSoftInput() {//隐藏软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with HIDE_NOT_ALWAYS flips the current keyboard state rather than
        // forcing it hidden; it is called when the comment input loses focus.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reports the QQ share outcome as a toast; a new instance is made for each share and each
     * activity result.
     */
    private class ShareListener implements IUiListener {
        @Override
        public void onCancel() {
            Toast.makeText(LiveActivity.this,"取消分享",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onComplete(Object response) {
            Toast.makeText(LiveActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(UiError e) {
            Toast.makeText(LiveActivity.this,"分享出错",Toast.LENGTH_SHORT).show();
        }
    }

    class GetCommentsTask extends TimerTask {
        @Override
        public void run() {
            // Timer threads must not touch views, so the fetch starts on the UI thread;
            // AsyncHttpResponseHandler then delivers results on that thread's looper, where
            // parseCommentData updates the list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMeetingComment();
                }
            });
        }
    }
}
