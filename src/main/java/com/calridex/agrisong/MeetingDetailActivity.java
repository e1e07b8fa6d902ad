/*
 * Shows one meeting's detail page: host info, like, favourite and share counters, a comment popup,
 * a PDF attachment with a danmaku overlay, and the buttons that start, join or replay the live
 * stream. onCreate reads the MeetingDetail from the "meeting" extra and then runs findViews,
 * initView, initData and initGridView in that order, so views are bound before initData fills them
 * and wires their listeners. The fields detail, header and mSelfUserInfo are read by most later
 * requests and handlers. Paid meetings go through findProductIDByMeetinglID, findOrder,
 * choosePayWays, postCommit and postPayment, and the payment screen's result comes back through
 * onActivityResult, which re-checks the order and sets hasPayedForLive. Comments fetched by the
 * polling timer or returned after a post all pass through parseCommentData, which also turns newly
 * seen ones into scrolling danmaku, while onDestroy posts a leave request unless backToMeetingList
 * marked the meeting as kept.
 */
package com.calridex.agrisong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.calridex.agrisong.adapter.MeetingCommentListAdapter;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MeetingComment;
import com.calridex.agrisong.bean.MeetingDetail;
import com.calridex.agrisong.bean.OrdersResult;
import com.calridex.agrisong.bean.avsdk.MemberInfo;
import com.calridex.agrisong.bean.avsdk.UserInfo;
import com.calridex.agrisong.utils.DialogUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.SharedPreferenceUtil;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;
import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that onClick dispatches the clicks of the views that initView and
 * initData register with this activity itself, including bt_meetingdetail_ctr.
 */
public class MeetingDetailActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "AvActivity";
	private static final int ERROR_MESSAGE_TOO_LONG = 1;
	private static final int ERROR_ACCOUNT_NOT_EXIT = 2;

	public static final int MSG_CREATEROOM_TIMEOUT = 1;
	public static final int MAX_TIMEOUT = 5000;
	private ImageButton ib_meetingdetail_back, ib_meetingdetail_quit;
	private ImageView iv_meetingdetail_icon, iv_meetingdetail_cover;
	private TextView tv_meetingdetail_zan, tv_meetingdetail_username,
			tv_meetingdetail_star, tv_meetingdetail_time,
			tv_meetingdetail_people, tv_meetingdetail_intro,
			tv_meetingdetail_meetingname, tv_meetingdetail_share;
	/**
	 * Starts from detail.liked; the like handler flips it only after the server answers errcode 0,
	 * and its value decides whether the counter goes up or down.
	 */
	private boolean hasLiked = false;
	private boolean hasCollected = false;
	private Button bt_meetingdetail_ctr, bt_meetingdetail_ctrbyuser,bt_meetingdetail_ctrbyplay;
	/**
	 * Meeting being shown, taken from the "meeting" extra; the join and start buttons replace it
	 * with a freshly fetched server copy, so handlers that run afterwards read the newest status.
	 */
	private MeetingDetail detail;
	private boolean ifmeetinglist = false;// 是否返回直播列表并保留直播
	private MyHttpHeader header;
	private boolean firstCome = true;
	/**
	 * Set once the comment polling timer has been scheduled, so opening the comment popup again
	 * does not start a second timer.
	 */
	private boolean commentTaskHasStart = false;
	private Timer getCommentsTimer;
	/**
	 * True when the user was sent into a live room, either by the "back" extra in onCreate or just
	 * before LiveActivity is launched; backToMeetingList then keeps the meeting instead of leaving
	 * it.
	 */
	private boolean hasEnteredRoom = false;
	private boolean pdfViewState = false;
	private boolean pdfViewIsMaximize = false;
	private boolean needDownLoad = true;
	private boolean pdfIsDownloading = false;
	private boolean isRecording = false;
	private boolean isByPassLiving = false;
	private Context ctx;
	private ImageButton im_tv;
	private RelativeLayout tvpop;
	private Switch con_av;
	Switch replay_control;
	private Button getLiveAddress;
	private VideoView videoplayer;
	private RelativeLayout mainLayout;

	private Dialog dialog, inviteDialog;
	private View inflate;
	private RadioGroup rg_nav1, rg_nav2;
	private Button cancel;
	private Button bt_meetingdetail_maximizePDFView;
	/**
	 * 微信分享
	 */
	private IWXAPI api;
	private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";

	/**
	 * Cover bitmap once ImageLoader has loaded it; while it is null the share thumbnails are built
	 * from a bundled drawable instead.
	 */
	private Bitmap bmpForShare;

	/**
	 * 评论弹窗
	 */
	private View commentView;
	private PopupWindow commentWindow;

	private String fileName;
	private File file;

	private AlertDialog onlinePaymentDialog;
	/**
	 * Shop product id for this meeting, filled by findProductIDByMeetinglID; it stays -1 until
	 * that lookup succeeds, and postCommit sends whatever value it holds.
	 */
	private int productID = -1;// zhifu
	private OrdersResult.Order order;
	private double productPrice = 0.00;
	private float density;
	private GridView mGridView;
	/**
	 * Set true by findOrder when the server counts at least one order for this user and meeting;
	 * while the meeting has a price and this is false, the join and play buttons open the payment
	 * chooser. Nothing here sets it back to false.
	 */
	private boolean hasPayedForLive = false;

	private VideoTimerTask mVideoTimerTask;
	private Timer mVideoTimer;
	private TextView mClockTextView;
	private TextView mMemberListButton;
	private static boolean hasPullMemberList = false;

	private static final int SHOWUPSTREAMADDRESS = 2781;

	PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock wakeLock;

	private boolean mIsPaused = false, mIsClicked = false, mIsSuccess = false;
	/**
	 * Keys looked up by getMeetingMemberList to mark a member with ifleave "yes"; compared with
	 * the mobile number for type 0 users and the third-party id for others.
	 */
	private HashMap<String, Integer> viewIndex = new HashMap<>();

	private ProgressDialog mDialogInit = null;
	private ProgressDialog mDialogAtOnCamera = null;
	private ProgressDialog mDialogAtOffCamera = null;
	private ProgressDialog mDialogAtSwitchFrontCamera = null;
	private ProgressDialog mDialogAtSwitchBackCamera = null;

	private ProgressDialog mDialogAtDestroy = null;
	private MuPDFCore core;
	private String mFilePath;
	private MuPDFReaderView mDocView;
	private PdfFragment fragment;
	private RelativeLayout pdfView, pdfpop;
	private ImageButton mButtonPraise;
	private Button mButtonSendMsg;

	private ListView mListViewMsgItems;
	private EditText mEditTextInputMsg;

	private InputMethodManager mInputKeyBoard;
	private MyApplication mQavsdkApplication;
	private UserInfo mSelfUserInfo;
	private final int MAX_PAGE_NUM = 10;
	private int mLoadMsgNum = 10;
	private boolean bNeverLoadMore = true;
	private boolean bMore = true;
	private boolean mIsLoading = false;
	private String mRecvIdentifier = "";
	private String mHostIdentifier = "";

	private static final int MEMBER_ENTER_MSG = 2;
	private static final int MEMBER_EXIT_MSG = 3;
	private static final int VIDEOCHAT_INVITE = 4;
	private static final int YES_I_JOIN = 5;
	private static final int NO_I_REFUSE = 6;

	private static final int REMOVE_CHAT_ITEM_TIMER_TASK = 258;
	private static final int UPDAT_MEMBER = 259;
	private static final int UPDAT_WALL_TIME_TIMER_TASK = 257;

	private static final int DIALOG_INIT = 0;
	private static final int DIALOG_AT_ON_CAMERA = 1;
	private static final int DIALOG_ON_CAMERA_FAILED = 2;
	private static final int DIALOG_AT_OFF_CAMERA = 3;
	private static final int DIALOG_OFF_CAMERA_FAILED = 4;
	private static final int DIALOG_AT_SWITCH_FRONT_CAMERA = 5;
	private static final int DIALOG_SWITCH_FRONT_CAMERA_FAILED = 6;
	private static final int DIALOG_AT_SWITCH_BACK_CAMERA = 7;
	private static final int DIALOG_SWITCH_BACK_CAMERA_FAILED = 8;
	private static final int DIALOG_DESTROY = 9;
	private static final int CLOSEVIDEOSEND = 11;
	private static final int MEMBER_EXIT_COMPLETE = 260;

	private static final int PRIASE_MSG = 1;

	private static final int REFRESH_CHAT = 256;
	private static final int REFRESH_PDFVIEW = 1092;
	private static final int REQUEST_PHONE_PERMISSIONS = 0;
	private static final int MAX_REQUEST_VIEW_COUNT = 3;

	private static final int MEMBER_CHANGE = 2748;
	private MemberChangeTask memberChangeTimerTask;
	private Timer memberChangeTimer;

	private static final int IM_HOST_LEAVE = 263;
	private static final int START_RECORD = 262;
	private static final int CLOSE_VIDEO = 261;
	private static final int REFRESH_PRAISE = 265;
	private static final int GET_ROOM_INFO = 264;

	private static final String[] SDKtype = { "普通开发SDK业务",
			"普通物联网摄像头SDK业务", "滨海摄像头SDK业务" };

	private int roomNum;
	private int groupForPush;
	private long time;
	private long second = 0;
	private int mMemberVideoCount = 0;
	private String[] mRequestIdentifierList = null;
	private String selectIdentier = "";
	/**
	 * backToMeetingList stores the negation of this as micenabled when a creator keeps the
	 * meeting, so its default of true saves false.
	 */
	private boolean mChecked = true;
	private int mMaskViewCount = 0;
	private ArrayList<String> requestId = new ArrayList<>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Boolean OpenVoice = false;
	private Boolean flag = false;
	private boolean isBackFromOutside = false;
	/**
	 * Filled by getMeetingMemberList: mMemberList holds the parsed members, and the normal and
	 * video lists then receive the same entries in the same order for the member dialog.
	 */
	ArrayList<MemberInfo> mMemberList = new ArrayList<>();
	ArrayList<MemberInfo> mNormalMemberList = new ArrayList<>();
	ArrayList<MemberInfo> mVideoMemberList = new ArrayList<>();
	private MemberInfo hostMember = new MemberInfo();

	private MemberListDialog mMemberListDialog;

	private String groupId = "1111111111";
	private ImageView mVideoHead1, mVideoHead2, mVideoHead3;
	private CircleImageView host_head;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Opens the file with MuPDF and places the reader in realpdf. A document with zero pages is
	 * treated as not opened. On success the maximize button is shown and
	 * pdfViewState is set.
	 */
	public void openPdfWithFragment(final Context context, String mFilePath,
			final RelativeLayout realpdf) {
		fragment = new PdfFragment();
		core = fragment.openFile(Uri.decode(mFilePath));
		// A document that opens with zero pages is dropped here, so the check below handles it
		// exactly like a file that could not be opened.
		if (core != null && core.countPages() == 0)
			core = null;
		// A count of -1 is rejected as well; in every rejected case nothing is added to realpdf
		// and pdfViewState keeps its previous value.
		if (core == null || core.countPages() == 0 || core.countPages() == -1) {
			Log.e(TAG, "Document Not Opening");
			return;

		}
		if (core != null) {
			// The reader overrides onMoveToChild so that a page change does nothing while core is
			// null instead of reaching the base class.
			mDocView = new MuPDFReaderView(this) {
				@Override
				protected void onMoveToChild(int i) {
					if (core == null)
						return;
					super.onMoveToChild(i);
				}
			};
		}
		mDocView.setAdapter(new MuPDFPageAdapter(context, core));
		// realpdf is the inline container here; the maximize handler later moves mDocView between
		// this container and the fullscreen popup.
		realpdf.addView(mDocView);
		bt_meetingdetail_maximizePDFView.setVisibility(View.VISIBLE);
		pdfViewState = true;
	}

	public void showPDFView(final RelativeLayout realpdf) {
		// Only the first accessory is considered. Its file name is the last path segment and its
		// suffix the text after the last dot, e.g. a URL ending in /docs/plan.v2.pdf gives
		// fileName plan.v2.pdf and suffix pdf.
		if (detail.accessories != null) {
			String[] s = detail.accessories.get(0).split("/");
			fileName = s[s.length - 1];
			String[] suffixDivide = fileName.split("\\.");
			String suffix = suffixDivide[suffixDivide.length - 1];
			// This path has to match the one initData downloads into, or the existence check below
			// fails and the not-downloaded toast is shown instead.
			String filepath = Environment.getExternalStorageDirectory()
					+ "/agrising/" + detail.name + detail.id + "-" + fileName;
			File file = new File(filepath);
			// The document is shown only when the file exists and the suffix is exactly lower-case
			// pdf, so a name ending in .PDF takes the toast branch.
			if (file.exists() && "pdf".equals(suffix)) {
				iv_meetingdetail_cover.setVisibility(View.GONE);
				showCurrentPage.setVisibility(View.VISIBLE);
				// canRead guards only the open; the danmaku layer, which lies on top of the
				// document, gets PdfOnTouchListener even when the file cannot be read, so its
				// touches are passed on to the reader.
				if (file.canRead()) {
					openPdfWithFragment(this, filepath, realpdf);
				}
				((View) mDanmakuView).setOnTouchListener(new PdfOnTouchListener());

			} else {
				Toast.makeText(MeetingDetailActivity.this, "附件未下载或者不是PDF文件", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(MeetingDetailActivity.this, "会议无附件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Binds the layout's widgets to fields and registers the WeChat API; it must run after
	 * setContentView and before initView and initData, which use these fields.
	 */
	private void findViews() {
		ib_meetingdetail_back = (ImageButton) findViewById(R.id.ib_meetingdetail_back);
		ib_meetingdetail_quit = (ImageButton) findViewById(R.id.ib_meetingdetail_quit);
		iv_meetingdetail_icon = (ImageView) findViewById(R.id.iv_meetingdetail_icon);
		tv_meetingdetail_zan = (TextView) findViewById(R.id.tv_meetingdetail_zan);
		tv_meetingdetail_username = (TextView) findViewById(R.id.tv_meetingdetail_username);
		tv_meetingdetail_star = (TextView) findViewById(R.id.tv_meetingdetail_star);
		tv_meetingdetail_time = (TextView) findViewById(R.id.tv_meetingdetail_time);
		tv_meetingdetail_people = (TextView) findViewById(R.id.tv_meetingdetail_people);
		tv_meetingdetail_intro = (TextView) findViewById(R.id.tv_meetingdetail_intro);
		tv_meetingdetail_share = (TextView) findViewById(R.id.tv_meetingdetail_share);
		iv_meetingdetail_cover = (ImageView) findViewById(R.id.iv_meetingdetail_cover);
		bt_meetingdetail_ctr = (Button) findViewById(R.id.bt_meetingdetail_ctr);
		bt_meetingdetail_ctrbyuser = (Button) findViewById(R.id.bt_meetingdetail_ctrbyuser);
		videoplayer=(VideoView)findViewById(R.id.videoplay);
		bt_meetingdetail_ctrbyplay=(Button)findViewById(R.id.bt_meetingdetail_ctrbyplay);
		tv_meetingdetail_meetingname = (TextView) findViewById(R.id.tv_meetingdetail_meetingname);
		im_tv = (ImageButton) findViewById(R.id.im_tv);
		tvpop = (RelativeLayout) findViewById(R.id.tvpop);
		con_av = (Switch) findViewById(R.id.con_av);
		getLiveAddress = (Button) findViewById(R.id.getaddress);
		// Created and registered once here so that share and show can later call sendReq on the
		// same api object.
		api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
		api.registerApp(APP_ID_WEIXIN);

		pdfView = (RelativeLayout) findViewById(R.id.showPDF);
		rl_meetingdetail_content = (RelativeLayout) findViewById(R.id.rl_meetingdetail_content);
		showCurrentPage = (TextView) findViewById(R.id.showCurrentPage);
		bt_meetingdetail_maximizePDFView = (Button) findViewById(R.id.bt_meetingdetail_maximizePDFView);
		showprogress=(TextView)findViewById(R.id.showprogress);
		replay_control=(Switch)findViewById(R.id.replay_control);


	}

	/**
	 * Fills the page from detail and wires every listener; it reads mQavsdkApplication, set in
	 * onCreate, and sets header and mSelfUserInfo, which later requests and checks rely on.
	 */
	private void initData() {

		// The authenticated requests in this class send this header, built from the application
		// token in the form Bearer{token}.
		header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
		mSelfUserInfo = mQavsdkApplication.getSelfUserInfo();
		// Reports the viewer's role once on opening: a creator opening a not-yet-started meeting
		// (status 0) posts startings, and a non-creator opening a running one (status 1) posts
		// participations. Any other combination posts nothing.
		if (detail.status == 0) {
			if (mSelfUserInfo != null
					&& mSelfUserInfo.isCreater()) {
				changeLiveState("startings");
			}
		} else if(detail.status == 1){
			if (mSelfUserInfo != null
					&& !mSelfUserInfo.isCreater()){
				changeLiveState("participations");
			}
		}
		// Creates the download folder if it is absent; mkdir creates only this last level and any
		// exception is swallowed.
		String agrising = Environment.getExternalStorageDirectory()
				+ "/agrising";
		File agrisingDir = new File(agrising);
		if (!agrisingDir.exists())
			try {
				agrisingDir.mkdir();
			} catch (Exception e) {

			}
		// The danmaku layer and the attachment download exist only when the meeting has at least
		// one accessory; otherwise mDanmakuView stays null, which parseCommentData and addDanmaku
		// check before use.
		if (detail.accessories != null && detail.accessories.size() > 0) {
			String[] s = detail.accessories.get(0).split("/");
			fileName = s[s.length - 1];
			file = new File(Environment.getExternalStorageDirectory()
					+ "/agrising/" + detail.name + detail.id + "-" + fileName);
			mDanmakuView = new DanmakuView(this);
			rl_meetingdetail_content.addView(mDanmakuView.getView());
			mContext = DanmakuContext.create();
			// The parser returns an empty set, so the view starts with no danmaku and shows only
			// those added later through addDanmaku.
			mParser = new BaseDanmakuParser() {
				@Override
				protected IDanmakus parse() {
					return new Danmakus();
				}
			};
			mDanmakuView.prepare(mParser, mContext);
			mDanmakuView.start();
			// Downloads the first accessory into file on every page open; once it completes,
			// showPDFView opens it inside pdfView. Download errors are ignored, so the cover image
			// stays in place.
			OkHttpUtils.get().url(detail.accessories.get(0)).build().execute(new FileCallBack(file.getParent(), file.getName()) {
				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(File response) {
					showPDFView(pdfView);
				}
			});
		}

		// Buttons by status and role: an ended meeting (status 2) hides start, join and quit and
		// shows play only if video_url is set; otherwise the creator gets the start button, while
		// a viewer gets join when ifrtmp is 0 and play when ifrtmp is 1.
		if (detail.status == 2) {
			bt_meetingdetail_ctr.setVisibility(View.GONE);
			bt_meetingdetail_ctrbyuser.setVisibility(View.GONE);
			ib_meetingdetail_quit.setVisibility(View.GONE);
			if (detail.video_url != null) {
				bt_meetingdetail_ctrbyplay.setVisibility(View.VISIBLE);
			}
		} else {
			if (!mSelfUserInfo.isCreater()) {
				if(detail != null && detail.ifrtmp == 0){
					bt_meetingdetail_ctr.setVisibility(View.GONE);
					bt_meetingdetail_ctrbyuser.setVisibility(View.VISIBLE);
					bt_meetingdetail_ctrbyplay.setVisibility(View.GONE);
				}
				if(detail != null && detail.ifrtmp == 1){
					bt_meetingdetail_ctr.setVisibility(View.GONE);
					bt_meetingdetail_ctrbyuser.setVisibility(View.GONE);
					bt_meetingdetail_ctrbyplay.setVisibility(View.VISIBLE);
				}
			} else {
				bt_meetingdetail_ctr.setVisibility(View.VISIBLE);
				bt_meetingdetail_ctrbyuser.setVisibility(View.GONE);
				bt_meetingdetail_ctrbyplay.setVisibility(View.GONE);
			}
		}
		boolean isFromInvite = getIntent().getBooleanExtra("back", false);
		boolean inviteEnableCam = getIntent().getBooleanExtra("micEnabled",
				false);


		ib_meetingdetail_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backToMeetingList();
			}
		});

		bt_meetingdetail_ctr.setOnClickListener(this);
		
		bt_meetingdetail_ctrbyuser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Viewer join: without network only a toast is shown; a priced meeting not yet
				// paid for opens the payment chooser; otherwise the meeting is fetched again so
				// the decision below uses the server's current status rather than the one the page
				// opened with.
				if (!Util.isNetworkAvailable(MeetingDetailActivity.this)) {
					Toast.makeText(MeetingDetailActivity.this, "未连接网络或网络较差",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Log.d("MeetingDebug", "onClick: " + detail.price + hasPayedForLive);
				if(detail.price > 0 && !hasPayedForLive){
					Log.d("MeetingDebug", "bt_meetingdetail_ctrbyuser onClick");
					choosePayWays();
				}else{
					final ProgressDialog dialog = ProgressDialog.show(MeetingDetailActivity.this, "直播", "直播即将开始……", true, false);

					String getMeetingUrl = Urlparams.API_URL + "meetings/" + detail.id;
					mQavsdkApplication.getClient().get(MeetingDetailActivity.this, getMeetingUrl, new Header[] { header }, null,
							new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Gson gson = new Gson();
							detail = gson.fromJson(new String(responseBody), MeetingDetail.class);
							dialog.dismiss();
							// Only status 1 enters LiveActivity, with isCreater false, and
							// hasEnteredRoom is set first so backToMeetingList will keep the
							// meeting. Status 0 and 2 show a toast, and any other value does
							// nothing.
							switch (detail.status) {
							case 0:
								Toast.makeText(MeetingDetailActivity.this, "直播暂未开始", Toast.LENGTH_SHORT)
								.show();
								break;
							case 1:
								Intent intent = new Intent(MeetingDetailActivity.this, LiveActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("detail", detail);
								intent.putExtras(bundle);
								intent.putExtra("isCreater", false);
								hasEnteredRoom = true;
								startActivity(intent);
								break;
							case 2:
								Toast.makeText(MeetingDetailActivity.this, "直播已结束", Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							dialog.dismiss();
							Toast.makeText(MeetingDetailActivity.this, "直播信息获取失败", Toast.LENGTH_SHORT)
							.show();
						}
					});
				}
			}
		});

		getLiveAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpStreamAddress();

			}
		});

		Log.d("MeetingDebug", "initData: price="+detail.price);
		bt_meetingdetail_ctrbyplay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback uses the same network and payment gates as join; then ifreplay 1 blocks
				// playback, and at least one of video_url or live_url must be non-empty before
				// VideoplayActivity starts with the meeting id and the whole detail.
				if (!Util.isNetworkAvailable(MeetingDetailActivity.this)) {
					Toast.makeText(MeetingDetailActivity.this, "未连接网络或网络较差",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Log.d("MeetingDebug", "onClick: " + detail.price + hasPayedForLive);
				if(detail.price > 0 && !hasPayedForLive){
					choosePayWays();
				}else{
					if(detail.ifreplay==1){//不允许回放
						Toast.makeText(MeetingDetailActivity.this, "暂无播放权限", Toast.LENGTH_SHORT)
						.show();
					}else {
						if ((detail.video_url == null||"".equals(detail.video_url))
								&& (detail.live_url == null||"".equals(detail.live_url))) {
							Toast.makeText(MeetingDetailActivity.this, "暂无可播放视频", Toast.LENGTH_SHORT)
									.show();
						}else {
							Log.d(TAG, "detail.video_url=" + detail.video_url+"   detail.live_url="+detail.live_url);
							if(detail.price > 0 && !hasPayedForLive){
								choosePayWays();
							}else {
							startActivity(new Intent(MeetingDetailActivity.this, VideoplayActivity.class).putExtra("roomnum", detail.id).putExtra("meeting",detail));
								}
						}

					}
				}
			}
		});

		bt_meetingdetail_maximizePDFView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the document fullscreen: the activity turns landscape and a window-filling
				// popup takes over mDocView and the danmaku view; dismissing the popup puts both
				// back and returns to portrait.
				if (!pdfViewIsMaximize) {

					MeetingDetailActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					LayoutInflater inflater = (LayoutInflater) MeetingDetailActivity.this
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					View viewpop = inflater
							.inflate(R.layout.popwindow, null);
					final PopupWindow window = new PopupWindow(viewpop);

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().
							getMetrics(dm);
					int heightPixels = dm.heightPixels;
					int widthPixels = dm.widthPixels;

					window.setHeight(heightPixels);
					window.setWidth(widthPixels);
					// These MATCH_PARENT calls replace the pixel sizes set just before, so the
					// popup fills the window whatever the metrics said.
					window.setWidth(LayoutParams.MATCH_PARENT);
					window.setHeight(LayoutParams.MATCH_PARENT);
					window.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.border_gray));
					window.setOutsideTouchable(true);
					window.setFocusable(true);
					window.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
					// A view may have only one parent, so on dismiss each view is removed from the
					// popup before being added back to its inline container, reversing the move
					// made when the popup opened.
					window.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							pdfpop.removeView(mDocView);
							pdfView.addView(mDocView);
							pdfpop.removeView(mDanmakuView.getView());
							rl_meetingdetail_content.addView(mDanmakuView.getView());

							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					});
					pdfpop = (RelativeLayout) viewpop
							.findViewById(R.id.pdfpop);
					bt_send = (Button) viewpop
							.findViewById(R.id.senddm);
					et_dm = (EditText) viewpop.
							findViewById(R.id.et_dm);
					danmakucontrolor = (Switch) viewpop
							.findViewById(R.id.danmakucontrolor);
					ib_pdffullscreen_back = (TextView) viewpop.
							findViewById(R.id.ib_pdffullscreen_back);
					//退出pdf全屏界面
					ib_pdffullscreen_back.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							window.dismiss();
						}
					});
					//弹幕开关
					danmakucontrolor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						// Hiding the danmaku layer also disables the input field and the send
						// button, so nothing can be sent while the layer is hidden.
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								mDanmakuView.getView().setVisibility(View.VISIBLE);
								bt_send.setEnabled(true);
								et_dm.setEnabled(true);
							} else {
								mDanmakuView.getView().setVisibility(View.INVISIBLE);
								bt_send.setEnabled(false);
								et_dm.setEnabled(false);
							}
						}
					});

					//发弹幕
					bt_send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ended meetings (status 2) refuse danmaku. The text is trimmed, and
							// an empty text or a lone 0 is refused; a danmaku is posted as an
							// ordinary comment to meeting_messages, and the returned list goes
							// through parseCommentData, which puts the new entries on screen.
							if(detail.status==2){
								Toast.makeText(MeetingDetailActivity.this, "当前状态不允许发弹幕", Toast.LENGTH_SHORT)
										.show();
							}else {
								String content = et_dm.getText().toString().trim();

								if (content.isEmpty() || "0".equals(content)) {
									Toast.makeText(MeetingDetailActivity.this, "弹幕不能为空", Toast.LENGTH_SHORT).show();
								} else {
									String postMeetingCommentUrl = Urlparams.API_URL + "meeting_messages/" + detail.id;
									RequestParams params = new RequestParams();
									params.put("content", content);
									MyHttpHeader header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");
									((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, postMeetingCommentUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
											et_dm.setText("");
											parseCommentData(responseBody);
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
											Toast.makeText(MeetingDetailActivity.this, "弹幕发送失败", Toast.LENGTH_SHORT).show();
										}
									});
								}

							}
						}
					});

					// Done after the popup's views are bound; the document and danmaku views are
					// detached from their inline parents first because addView fails for a view
					// that still has a parent.
					pdfView.removeView(mDocView);
					pdfpop.addView(mDocView);
					// 添加弹幕
					rl_meetingdetail_content.removeView(mDanmakuView.getView());
					pdfpop.addView(mDanmakuView.getView());
				}
			}
		});

		tv_meetingdetail_meetingname.setText(detail.name);
		hasCollected = detail.collected;
		hasLiked = detail.liked;
		if (hasLiked) {
			tv_meetingdetail_zan
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.home_btn_zan_pre, 0, 0, 0);
		} else {
			tv_meetingdetail_zan
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.home_btn_zan_nor, 0, 0, 0);
		}
		// Counters are shown as bare numbers because the like and collect handlers later parse
		// this text back into an int.
		tv_meetingdetail_zan.setText("" + detail.like_number);
		tv_meetingdetail_zan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the like through a PATCH to meetings/<id>/likes; the same call both
				// likes and unlikes, and local state changes only when the reply's errcode is 0.
				String likeUrl = Urlparams.API_URL + "meetings/" + detail.id
						+ "/likes";
				Log.e(TAG, "onClick:likes " + likeUrl);
				((MyApplication) getApplication()).getClient().patch(
						MeetingDetailActivity.this, likeUrl,
						new Header[] { header }, null, null,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									if (responseBody != null) {
										Log.e(TAG, "onSuccess:likes: "
												+ new String(responseBody));
									}
									JSONObject object = new JSONObject(
											new String(responseBody));
									String errcode = object
											.getString("errcode");
									if (!"0".equals(errcode)) {
										Toast.makeText(
												MeetingDetailActivity.this,
												object.getString("errmsg"),
												Toast.LENGTH_SHORT).show();
									} else {
										// The counter is adjusted from its displayed text rather
										// than re-read from the server: with 12 shown and hasLiked
										// false it becomes 13, the icon switches to the pressed
										// drawable, and hasLiked becomes true.
										int startNum = Integer
												.parseInt(tv_meetingdetail_zan
														.getText()
														.toString());
										tv_meetingdetail_zan
												.setText(hasLiked ? Integer
														.toString(startNum - 1)
														: Integer
																.toString(startNum + 1));
										if (hasLiked) {
											tv_meetingdetail_zan
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.home_btn_zan_nor,
															0, 0, 0);
										} else {
											tv_meetingdetail_zan
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.home_btn_zan_pre,
															0, 0, 0);
										}
										hasLiked = !hasLiked ? true : false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
							}
						});
			}
		});
		if (hasCollected) {
			tv_meetingdetail_star
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.home_btn_cang_pre, 0, 0, 0);
		} else {
			tv_meetingdetail_star
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.home_btn_cang_nor, 0, 0, 0);
		}
		tv_meetingdetail_star.setText("" + detail.collect_number);
		tv_meetingdetail_star.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle pattern as the like counter, against meetings/<id>/collections and
				// hasCollected; unlike the like handler, a failed request shows a toast here.
				String likeUrl = Urlparams.API_URL + "meetings/" + detail.id
						+ "/collections";
				((MyApplication) getApplication()).getClient().patch(
						MeetingDetailActivity.this, likeUrl,
						new Header[] { header }, null, null,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								try {
									JSONObject object = new JSONObject(
											new String(responseBody));
									String errcode = object
											.getString("errcode");
									if (!"0".equals(errcode)) {
										Toast.makeText(
												MeetingDetailActivity.this,
												object.getString("errmsg"),
												Toast.LENGTH_SHORT).show();
									} else {
										int starNum = Integer
												.parseInt(tv_meetingdetail_star
														.getText()
														.toString());
										tv_meetingdetail_star
												.setText(hasCollected ? Integer
														.toString(starNum - 1)
														: Integer
																.toString(starNum + 1));
										if (hasCollected) {
											tv_meetingdetail_star
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.home_btn_cang_nor,
															0, 0, 0);
										} else {
											tv_meetingdetail_star
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.home_btn_cang_pre,
															0, 0, 0);
										}
										hasCollected = !hasCollected ? true
												: false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								Toast.makeText(MeetingDetailActivity.this,
										"操作失败", Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
		// A missing nickname is displayed as a fixed prefix followed by the publisher's user id;
		// the host card below uses the same fallback.
		tv_meetingdetail_username
				.setText(detail.nickname == null ? "农歌用户"
						+ detail.published_user_id : detail.nickname);
		tv_meetingdetail_time.setText(detail.time);
		tv_meetingdetail_people.setText(detail.online_number+"人");
		tv_meetingdetail_intro.setText("直播介绍\n" + detail.introduction);
		tv_meetingdetail_share.setText("" + detail.share_number);
		tv_meetingdetail_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show();

			}
		});

		if (detail.avatar != null && !detail.avatar.equals("")) {
			ImageLoader.getInstance().displayImage(detail.avatar,
					iv_meetingdetail_icon);
		}

		iv_meetingdetail_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The host card dialog is rebuilt on each tap; its follow button calls
				// concernMethod with the publisher's user id, and its close button only dismisses
				// it.
				final Dialog dialog = new Dialog(ctx, R.style.dialog);
				View view1 = View.inflate(MeetingDetailActivity.this,
						R.layout.dialog_anchor_detail, null);
				ImageView anchor_avatar = (ImageView) view1
						.findViewById(R.id.anchor_avatar);
				TextView anchor_name = (TextView) view1
						.findViewById(R.id.anchor_name);
				TextView concern_anchor = (TextView) view1
						.findViewById(R.id.concern_anchor);
				TextView view1_close = (TextView) view1
						.findViewById(R.id.close_dialog);

				if (detail.avatar != null && !detail.avatar.equals("")) {
					ImageLoader.getInstance().displayImage(detail.avatar,
							anchor_avatar);
				}
				anchor_name
						.setText(detail.nickname == null ? "农歌用户"
								+ detail.published_user_id : detail.nickname);

				concern_anchor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						concernMethod(detail.published_user_id);
					}
				});
				view1_close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setContentView(view1);
				dialog.show();
			}
		});

		// The cover is loaded as a bitmap rather than straight into the view so the same bitmap
		// can be kept in bmpForShare for share thumbnails; a failed or cancelled load leaves both
		// unchanged.
		ImageLoader.getInstance().loadImage(detail.cover,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String paramString,
							View paramView) {

					}

					@Override
					public void onLoadingFailed(String paramString,
							View paramView, FailReason paramFailReason) {

					}

					@Override
					public void onLoadingComplete(String paramString,
							View paramView, Bitmap paramBitmap) {
						bmpForShare = paramBitmap;
						iv_meetingdetail_cover.setImageBitmap(paramBitmap);
					}

					@Override
					public void onLoadingCancelled(String paramString,
							View paramView) {

					}
				});

		// The comment popup is built once here and only shown later by the send-message button. It
		// is focusable so its EditText can take input, and INPUT_METHOD_NEEDED with
		// SOFT_INPUT_ADJUST_RESIZE lets the soft keyboard open for it and resize the layout.
		commentView = View.inflate(this, R.layout.dialog_meetingcomment, null);
		commentWindow = new PopupWindow(commentView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		commentWindow.setFocusable(true);
		commentWindow.setOutsideTouchable(true);
		commentWindow.setBackgroundDrawable(new BitmapDrawable());
		commentWindow.setAnimationStyle(R.style.timepopwindow_anim_style);
		commentWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		commentWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final ImageButton ib_meetingcomment_dismiss = (ImageButton) commentView
				.findViewById(R.id.ib_meetingcomment_dismiss);
		final TextView tv_meetingcomment_send = (TextView) commentView
				.findViewById(R.id.tv_meetingcomment_send);
		final EditText et_meetingcomment_content = (EditText) commentView
				.findViewById(R.id.et_meetingcomment_content);
		// Kept in a field because parseCommentData refills this list from every comment response,
		// whichever request produced it.
		lv_meetingcomment_content = (ListView) commentView
				.findViewById(R.id.lv_meetingcomment_content);

		ib_meetingcomment_dismiss
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (commentWindow.isShowing()) {
							commentWindow.dismiss();
						}
					}
				});

		tv_meetingcomment_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rules as sending a danmaku: refused once status is 2, and empty or 0 text
				// is refused; on success the input is cleared and the list is rebuilt from the
				// comments the server returns.
				if(detail.status==2){
					Toast.makeText(MeetingDetailActivity.this, "当前状态不允许评论", Toast.LENGTH_SHORT)
							.show();
				}else {
					String content = et_meetingcomment_content.getText().toString().trim();

					if (content.isEmpty() || "0".equals(content)) {
						Toast.makeText(MeetingDetailActivity.this,
								"评论不能为空", Toast.LENGTH_SHORT).show();
					} else {
						String postMeetingCommentUrl = Urlparams.API_URL
								+ "meeting_messages/" + detail.id;
						RequestParams params = new RequestParams();
						params.put("content", content);
						// Builds its own header from the current token rather than reusing the
						// header field.
						MyHttpHeader header = new MyHttpHeader(
								"Authorization", "Bearer{"
								+ ((MyApplication) getApplication()).token
								+ "}");
						((MyApplication) getApplication()).getClient().post(
								MeetingDetailActivity.this,
								postMeetingCommentUrl,
								new Header[] { header }, params, null,
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(
											int statusCode,
											Header[] headers,
											byte[] responseBody) {
										et_meetingcomment_content.setText("");
										parseCommentData(responseBody);
									}

									@Override
									public void onFailure(
											int statusCode,
											Header[] headers,
											byte[] responseBody,
											Throwable error) {
										Toast.makeText(MeetingDetailActivity.this,
												"评论发送失败", Toast.LENGTH_SHORT).show();
									}
								});
					}
				}
			}
		});

		ib_meetingdetail_quit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Quit is refused once the meeting has ended. A creator picks in an alert whose
				// three destructive items map by position: 0 leaves temporarily, 1 ends the
				// meeting, and 2, the cancel item, matches no case and does nothing; a viewer gets
				// a confirmation dialog instead.
				if (detail.status == 2) {
					Toast.makeText(MeetingDetailActivity.this, "直播已结束",
							Toast.LENGTH_SHORT).show();
				} else {
					if (mSelfUserInfo.isCreater()) {
						new AlertView.Builder()
								.setContext(ctx)
								.setStyle(AlertView.Style.Alert)
								.setTitle("选择操作")
								.setMessage("是否要立即结束本次直播？")
								.setCancelText(null)
								.setDestructive("暂时离开","结束直播","取消")
								.setOthers(null)
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(Object o, int position) {
										switch (position) {
											case 0:
												hostLeaveMeeting();
												break;
											case 1:
												hostCloseMeeting();
												break;
										}
									}
								}).build().show();
					} else {
						memberCloseAlertDialog();
					}
				}
			}
		});
		// Fetches the current user to decide whether the replay switch is offered: only for an
		// ended meeting, a user whose iftest is 2 and a meeting whose userlevel is 9. The switch
		// starts checked when ifreplay is not 1.
		String idUrl = Urlparams.API_URL + "user";
		((MyApplication) getApplication()).getClient().get(this, idUrl, new Header[] { header }, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Gson gson = new Gson();
				com.calridex.agrisong.bean.UserInfo userInfo = gson.fromJson(new String(responseBody),
						com.calridex.agrisong.bean.UserInfo.class);
				if (detail.status == 2 && userInfo.iftest==2 && detail.userlevel==9){
					replay_control.setVisibility(View.VISIBLE);
					// The listener set below is already attached when this reply arrives, because
					// the callback cannot run on the main thread before initData returns; so
					// setChecked(true) changes the switch and fires it, posting the current replay
					// setting back, while setChecked(false) on a switch that is already off fires
					// nothing.
					if (detail.ifreplay != 1){
						replay_control.setChecked(true);
					}else {
						replay_control.setChecked(false);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});

		replay_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked posts 0 and unchecked posts 1 as a path segment; after errcode 0,
				// detail.ifreplay takes the same value, so 0 means replay allowed and 1 means
				// blocked, matching the play button's check.
				if(isChecked) {
					String replayUrl = Urlparams.API_URL + "meetings/" + detail.id + "/" + 0 + "/meetingifreplay/";
					((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, replayUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							if (responseBody != null) {
								try {
									JSONObject object = new JSONObject(new String(responseBody));
									String errcode = object.getString("errcode");
									if (!"0".equals(errcode)) {
										Toast.makeText(MeetingDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
									} else {
										replay_control.setText("回放已允许");
										detail.ifreplay = 0;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Toast.makeText(MeetingDetailActivity.this, "请求发送失败，检查网络后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}else {
					String replayUrl = Urlparams.API_URL + "meetings/" + detail.id + "/" + 1+ "/meetingifreplay/";
					((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, replayUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							if (responseBody != null) {
								try {
									JSONObject object = new JSONObject(new String(responseBody));
									String errcode = object.getString("errcode");
									if (!"0".equals(errcode)) {
										Toast.makeText(MeetingDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
									} else {
										replay_control.setText("回放未允许");
										detail.ifreplay =1;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Toast.makeText(MeetingDetailActivity.this, "请求发送失败，检查网络后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Closes the payment chooser; it relies on choosePayWays having created onlinePaymentDialog
	 * first.
	 */
	public void dismissOnlinePaymentView() {
		if (onlinePaymentDialog.isShowing()) {
			onlinePaymentDialog.dismiss();
		}
	}

	/**
	 * The push address is read from the userinfo cache under the meeting id followed by result,
	 * e.g. id 42 gives the key 42result; whatever that lookup returns is shown as the message and
	 * copied as-is.
	 */
	private void showUpStreamAddress() {
		final String upStreamAddress = SharedPreferenceUtil.getFromCache(getApplicationContext(), "userinfo",
				detail.id+"result");

		new AlertDialog.Builder(this)
				.setTitle("复制推流地址")
				.setMessage(upStreamAddress)
				.setPositiveButton("复制", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(upStreamAddress);
						Toast.makeText(MeetingDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Starts the member fetch and, 200 ms later on the UI thread, builds the member dialog with
	 * the shared list objects; the fetch refills those lists in place, so what they hold when the
	 * dialog opens depends on whether the reply came within that delay. The creator's dialog is
	 * built with true and receives mMemberVideoCount.
	 */
	public void showMemberList() {
		getMeetingMemberList();
		new Thread(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(200);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mSelfUserInfo.isCreater()) {
							mMemberListDialog = new MemberListDialog(
									MeetingDetailActivity.this,
									R.style.dialog, mNormalMemberList,
									mVideoMemberList, true
									);
							mMemberListDialog
									.freshRequestCount(mMemberVideoCount);
							mMemberListDialog.show();
						} else {
							mMemberListDialog = new MemberListDialog(
									MeetingDetailActivity.this,
									R.style.dialog, mNormalMemberList,
									mVideoMemberList,
									false);
							mMemberListDialog.show();
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Replaces the three member lists from meetings/<id>/getuserMeeting; showMemberList reads them
	 * after its delay.
	 */
	public void getMeetingMemberList() {
		String getMeetingMemberListUrl = Urlparams.API_URL + "meetings/"
				+ detail.id + "/getuserMeeting";

		((MyApplication) getApplication()).getClient().get(
				getMeetingMemberListUrl,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String jsonString = new String(responseBody);
						try {
							JSONArray members = new JSONArray(jsonString);
							int length = members.length();
							// All three lists are cleared before parsing, so a reply that fails
							// part way leaves only the members read before the exception.
							mMemberList.clear();
							mNormalMemberList.clear();
							mVideoMemberList.clear();
							for (int i = 0; i < length; i++) {
								JSONObject userinfo = members.getJSONObject(i);
								String mobileNumber = userinfo
										.getString("mobile");
								String nickname = userinfo
										.getString("nickname");
								int userType = userinfo
										.getInt("type");
								String imagePath = userinfo
										.getString("avatar");
								String ifleave="";
								// Type 0 users are identified by their mobile number; every other
								// type by its thirdid.
								if (userType == 0) {
									if (viewIndex.containsKey(mobileNumber)){
										ifleave = "yes";
									}
									// org.json's getString returns the text null for a JSON null,
									// which is what is compared here; such users are named ng plus
									// the last four digits, e.g. mobile 13800001234 is shown as
									// ng1234.
									if ("null".equals(nickname)) {
										int mobileNumberLength = mobileNumber
												.length();
										String mobileNumberSuffix = mobileNumber
												.substring(
														mobileNumberLength - 4,
														mobileNumberLength);
										mMemberList
												.add(new MemberInfo(
														mobileNumber, "ng"
														+ mobileNumberSuffix,
														imagePath,
														ifleave
														));
									} else {
										mMemberList
												.add(new MemberInfo(
														mobileNumber, nickname,
														imagePath,
														ifleave
														));
									}
								} else {
									String thirdId = userinfo
											.getString("thirdid");
									if (viewIndex.containsKey(thirdId)){
										ifleave = "yes";
									}
									mMemberList.add(new MemberInfo(
											thirdId, nickname, imagePath,ifleave
					));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Both display lists receive every parsed member, also when parsing
						// stopped early on an exception.
						for (MemberInfo member : mMemberList) {
							mVideoMemberList.add(member);
							mNormalMemberList.add(member);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failed request is sent again at once, so this keeps requesting until
						// one succeeds.
						getMeetingMemberList();
					}
				});
	}

	/**
	 * Builds a webpage message for this meeting with its name, introduction and a thumbnail, then
	 * offers an action sheet whose positions 0 to 4 map to WeChat chat, WeChat Moments, QQ, Qzone
	 * and copying the link.
	 */
	private void share() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example/meeting/meeting_detail.php?id="
				+ detail.id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = detail.name;
		msg.description = detail.introduction;
		byte[] temp = bmpForShare == null ? com.calridex.agrisong.wxapi.Util.bmpToByteArray(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.transparentpix), false)
				: com.calridex.agrisong.wxapi.Util.bmpToByteArray(bmpForShare, false);
		// A thumbnail over 30000 bytes is rescaled on each side by 30000 divided by its byte size,
		// e.g. 60000 bytes gives 0.5 and a quarter of the pixels; the rescale reads bmpForShare.
		if(temp.length > 30000) {
			float sumNO = 30000.0f / temp.length;
			Matrix matrix = new Matrix();
			//长和宽放大缩小的比例
			matrix.postScale(sumNO, sumNO);
			Log.e(TAG, "shareByweixin: width:" + bmpForShare.getWidth() + "height:" + bmpForShare.getHeight());
			Bitmap resizeBmp = Bitmap.createBitmap(bmpForShare, 0, 0, bmpForShare.getWidth(), bmpForShare.getHeight(),
					matrix, false);
			temp = com.calridex.agrisong.wxapi.Util.bmpToByteArray(resizeBmp, true);
			Log.e(TAG, "shareByWeixin:resized " + temp.length);
		}
		msg.thumbData = temp;
		Log.e(TAG, "shareByWeixin: " + msg.thumbData.length);

		final Req req = new Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		new AlertView.Builder()
				.setContext(ctx)
				.setStyle(AlertView.Style.ActionSheet)
				.setTitle(null)
				.setMessage(null)
				.setCancelText("取消")
				.setDestructive("微信好友", "朋友圈", "QQ好友", "QQ空间",
						"复制分享链接")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						switch (position) {
							case 0:
								req.scene = SendMessageToWX.Req.WXSceneSession;
								api.sendReq(req);
								break;
							case 1:
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
								api.sendReq(req);
								break;
							case 2:
								shareToQQorQzone(false);
								break;
							case 3:
								shareToQQorQzone(true);
								break;
							case 4:
								copyLinks();
								break;
						}
					}
				}).build().setCancelable(true).show();

	}

	private Tencent mTencent = null;

	/**
	 * Creates the QQ SDK instance; shareToQQorQzone calls this lazily the first time mTencent is
	 * needed.
	 */
	private void regToQQ() {
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", ctx);
	}

	/**
	 * Builds the QQ share bundle from detail: link to the meeting's share page, title,
	 * introduction, app name and cover URL. The Qzone entries pass true, which adds cflag 1. When
	 * the session check matches it only shows a toast and still sends the share.
	 */
	private void shareToQQorQzone(boolean flag) {
		if (mTencent == null) {
			regToQQ();
		}
		if (mTencent.isSessionValid() && mTencent.getOpenId() == null) {
			Toast.makeText(this, "还未安装QQ客户端", Toast.LENGTH_SHORT).show();
		}

		Bundle params = new Bundle();
		// 这条分享消息被好友点击后的跳转URL。
		params.putString(
				"targetUrl",
				"http://share.example/meeting/meeting_detail.php?id="
						+ detail.id);
		// 分享的标题。
		params.putString("title", detail.name);
		// 分享的消息摘要
		params.putString("summary", detail.introduction);
		params.putString("appName", "农歌应用");

		params.putString("imageUrl", detail.cover);

		if (flag) {
			params.putInt("cflag", 1);
		}

		mTencent.shareToQQ(this, params, new ShareListener());
	}

	/**
	 * Reports each outcome of a QQ share as a toast; onActivityResult also hands non-payment
	 * results to a new instance of it.
	 */
	private class ShareListener implements IUiListener {
		@Override
		public void onCancel() {
			Toast.makeText(MeetingDetailActivity.this, "取消分享", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onComplete(Object arg0) {
			Toast.makeText(MeetingDetailActivity.this, "分享成功", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onError(UiError arg0) {
			Toast.makeText(MeetingDetailActivity.this, "分享出错", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Puts the meeting's share page link, the same one carried by the share messages, on the
	 * clipboard.
	 */
	private void copyLinks() {
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm.setText("http://share.example/meeting/meeting_detail.php?id="
				+ detail.id);
		Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the action as the last path segment of meetings/<id>/; success and failure are both
	 * ignored, so callers never learn whether the state changed.
	 */
	public void changeLiveState(String action) {
		String url = Urlparams.API_URL + "meetings/" + detail.id + "/" + action;
		((MyApplication) getApplication()).getClient().post(this, url, new Header[] { header }, new RequestParams(), null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						//无需处理
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						//无需处理
					}
				});
	}

	/**
	 * Creates an order for productID and, on success, goes straight to postPayment with the
	 * order's pay_order_no; payedway is 0 for WeChat and 1 for Alipay, as PayClickListener sends
	 * them.
	 */
	private void postCommit(int payedway, boolean isFromCart) {
		String postCommitUrl;
		if (isFromCart) {
			postCommitUrl = Urlparams.API_URL + "shopping_cart/settleSelected";
		} else {
			postCommitUrl = Urlparams.API_URL + "orders/storemeeting";
		}
		Log.e("commit", "postCommit " + postCommitUrl);
		RequestParams params = new RequestParams();
		// productID comes from findProductIDByMeetinglID and is -1 if that lookup has not
		// succeeded; address_id and distribute_way are fixed values sent as they are.
		params.put("product_id", productID);
		params.put("address_id", 53);
		// The cart route omits number.
		if (!isFromCart) {
			params.put("number", "1");//默认为1
		}
		params.put("payed_way", payedway);
		params.put("distribute_way", 1);
		((MyApplication) getApplication()).getClient().
				post(MeetingDetailActivity.this, postCommitUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.e("commit", "onSuccess " + new String(responseBody));
						JSONObject object = null;
						try {
							object = new JSONObject(new String(responseBody));
							if (!"0".equals(object.getString("errcode"))) {
								Toast.makeText(
										MeetingDetailActivity.this,
										"支付失败" + object.getString("errmsg"),
										Toast.LENGTH_SHORT).show();
							} else {
								Gson gson = new Gson();
								// The cart route returns an orders array of which only the first
								// order is paid; the direct route returns a single order object.
								if (isFromCart) {
									Type listType = new TypeToken<ArrayList<OrdersResult.Order>>() {
									}.getType();
									ArrayList<OrdersResult.Order> orders = gson.fromJson(object.getJSONArray("orders").toString(), listType);
									order = orders.get(0);
								} else {
									order = gson.fromJson(object.getJSONObject("order").toString(), OrdersResult.Order.class);
								}
								postPayment(payedway,order.pay_order_no);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							// Reached when the reply is not JSON, or parsed but lacked the expected
							// order fields. The server's errmsg is then shown, if there is one.
							try {
								Toast.makeText(
										MeetingDetailActivity.this,
										"支付失败" + (object == null ? "" : object.getString("errmsg")),
										Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * Asks the server for a charge for the given order and hands that charge to the app's
	 * WXPayEntryActivity.
	 */
	private void postPayment(int payed_way,String no) {
		// 1 selects the alipay path and any other value the wx path; the switch below sends a
		// request only for 0 and 1, so other values do nothing.
		String paymentUrl = Urlparams.API_URL + "v1/pingpp_payment_channel_ajax/" + (payed_way == 1 ? "alipay" : "wx");
		RequestParams params = new RequestParams();
		switch (payed_way) {
			case 1://支付宝
			case 0://微信
				Log.d("MeetingDebug", "postPayment: ");
				params.put("pay_order_no",no);
				((MyApplication)getApplication()).getClient().post(MeetingDetailActivity.this, paymentUrl, new Header[]{header}, params, null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.d("charge", new String(responseBody));
						JSONObject object = null;
						try {
							object = new JSONObject(new String(responseBody));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String data = null;
						try {
							if (object == null) {
								Toast.makeText(MeetingDetailActivity.this, "支付请求发送失败", Toast.LENGTH_SHORT).show();
								return;
							}
							// If charge is absent, data stays null and the payment activity is
							// still started with it.
							data = object.getString("charge");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent();
						String packageName = getPackageName();
						ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
						intent.setComponent(componentName);
						intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
						// Request code 20 is what onActivityResult checks to re-query the order
						// after payment.
						startActivityForResult(intent, 20);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}
				});
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 20 means the payment screen returned, whatever its resultCode; the order is
		// re-checked with callback true so the user sees a success or failure alert. Any other
		// result goes to the QQ SDK so a share started by shareToQQorQzone reports to
		// ShareListener.
		if (requestCode == 20) {
			findOrder(detail.id, mSelfUserInfo.getID(), true);
		} else {
			IUiListener myListener = new ShareListener();
			Tencent.onActivityResultData(requestCode, resultCode, data, myListener);
		}
	}

	/**
	 * Looks up the shop item for the meeting; the first itemid entry sets productID and
	 * productPrice. A priced meeting then checks quietly for an existing order, so a user who
	 * already paid gets hasPayedForLive without a dialog.
	 */
	private void findProductIDByMeetinglID(int meetinglID) {
		String url = Urlparams.API_URL + "meetings_finditem/" + meetinglID;
		((MyApplication) getApplication()).getClient().
				get(this, url, new Header[]{header}, null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.d(TAG, "findProductIDByMeetinglID onSuccess: "+  new String(responseBody));
						try {
							JSONObject object = new JSONObject(new String(responseBody));
							if ("0".equals(object.getString("errcode"))) {
								// it's ok, get the arrays out
								JSONObject itemid_1 = object.getJSONArray("itemid").getJSONObject(0);
								productID = itemid_1.getInt("id");
								productPrice = Double.parseDouble(itemid_1.getString("price"));
								Log.d(TAG, "detail.id=" + detail.id + ", mSelfUserInfo.getID="+ mSelfUserInfo.getID());
								if (detail.price > 0){
									findOrder(detail.id, mSelfUserInfo.getID(), false);
								}
							}
						} catch (JSONException e) {
							Log.d(TAG, "json parse failed.");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * Reads ordercount[0].count for this meeting and user; a count above zero marks the live as
	 * paid. With callback set, the alert title reflects hasPayedForLive after this update, so a
	 * user who had paid earlier also sees success.
	 */
	private void findOrder(int meetingID, String userID, final boolean callback) {
		String url = Urlparams.API_URL + "meetings_findorder/" + meetingID + "/" + userID;
		((MyApplication) getApplication()).getClient().get(this, url, new Header[]{header}, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.d(TAG, "findOrder onSuccess: "+ new String(responseBody));
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if ("0".equals(object.getString("errcode"))){
						int count = object.getJSONArray("ordercount").getJSONObject(0).getInt("count");
						if (count > 0){
							hasPayedForLive = true;
						}
						if(callback) {
							new AlertView.Builder()
									.setContext(ctx)
									.setStyle(AlertView.Style.Alert)
									.setTitle(hasPayedForLive?"支付成功":"支付失败")
									.setCancelText("确定")
									.setOthers(null)
									.build().setCancelable(true).show();
						}
					} else{
						Log.d(TAG, "Find order error");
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

	/**
	 * Builds the payment chooser afresh on each call, 254 dp wide, with one listener shared by
	 * both entries; onlinePaymentDialog is the dialog dismissOnlinePaymentView closes.
	 */
	private void choosePayWays() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		onlinePaymentDialog = builder.create();
		onlinePaymentDialog.setCancelable(true);
		onlinePaymentDialog.show();
		//在show()之后设置dialog大小
		View onlineDialogView = View
				.inflate(this, R.layout.dialog_chooseonlinepayment, null);
		onlineDialogView
				.setLayoutParams(new ViewGroup.LayoutParams(
						Pixels.Dp2Px(this, 254),
						ViewGroup.LayoutParams.WRAP_CONTENT));
		onlinePaymentDialog.getWindow().setLayout(Pixels.Dp2Px(this, 254),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		onlinePaymentDialog.getWindow().setContentView(onlineDialogView);
		PayClickListener listener = new PayClickListener();
		LinearLayout ll_chooseonline_weixin = (LinearLayout) onlineDialogView
				.findViewById(R.id.ll_chooseonline_weixin);
		LinearLayout ll_chooseonline_alipay = (LinearLayout) onlineDialogView
				.findViewById(R.id.ll_chooseonline_alipay);
		ll_chooseonline_alipay.setOnClickListener(listener);
		ll_chooseonline_weixin.setOnClickListener(listener);
	}

	/**
	 * Maps the chosen entry to a payed_way (WeChat 0, Alipay 1) and starts a direct, non-cart
	 * order. With no network it returns after the toast and the chooser stays open; otherwise the
	 * chooser closes.
	 */
	class PayClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!Util.isNetworkAvailable(MeetingDetailActivity.this)) {
				Toast.makeText(ctx, "未连接网络或网络较差", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			switch (v.getId()) {
				case R.id.ll_chooseonline_weixin://微信
					postCommit(0,false);
					break;
				case R.id.ll_chooseonline_alipay://支付宝
					postCommit(1, false);
					break;
			}
			dismissOnlinePaymentView();
		}
	}
	/**
	 * Bottom share sheet: builds the same WeChat webpage message as share, then sends it, or takes
	 * the QQ or copy paths, when a radio button becomes checked.
	 */
	public void show() {
		// 第一步：创建Dialog对象
		dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		inflate = LayoutInflater.from(this).inflate(R.layout.popshare, null);
		rg_nav1 = (RadioGroup) inflate.findViewById(R.id.rg_nav1);
		cancel = (Button) inflate.findViewById(R.id.btn_cancel);
		dialog.setContentView(inflate);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example/meeting/meeting_detail.php?id="
				+ detail.id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = detail.name;
		msg.description = detail.introduction;
		byte[] temp = bmpForShare == null ? com.calridex.agrisong.wxapi.Util.bmpToByteArray(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.transparentpix), false)
				: com.calridex.agrisong.wxapi.Util.bmpToByteArray(bmpForShare, false);
		// Same size rule as share: above 30000 bytes both sides scale by 30000 divided by the
		// size, e.g. 45000 bytes gives about 0.67.
		if(temp.length > 30000) {
			float sumNO = 30000.0f / temp.length;
			Matrix matrix = new Matrix();
			//长和宽放大缩小的比例
			matrix.postScale(sumNO, sumNO);
			Log.e(TAG, "shareByweixin: width:" + bmpForShare.getWidth() + "height:" + bmpForShare.getHeight());
			Bitmap resizeBmp = Bitmap.createBitmap(bmpForShare, 0, 0, bmpForShare.getWidth(), bmpForShare.getHeight(),
					matrix, false);
			temp = com.calridex.agrisong.wxapi.Util.bmpToByteArray(resizeBmp, true);
			Log.e(TAG, "shareByWeixin:resized " + temp.length);
		}
		msg.thumbData = temp;
		Log.e(TAG, "shareByWeixin: " + msg.thumbData.length);

		final Req req = new Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;

		// A RadioGroup reports only changes of selection, so within one sheet picking the option
		// that is already checked does not share again; each call to show builds a new sheet with
		// nothing checked.
		rg_nav1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rb_wxchat:
						req.scene = SendMessageToWX.Req.WXSceneSession;
						api.sendReq(req);
						break;
					case R.id.rb_wx:
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						api.sendReq(req);
						break;
					case R.id.rb_qq:
						shareToQQorQzone(false);
						break;
					case R.id.rb_qqzone:
						shareToQQorQzone(true);
						break;
					case R.id.rb_copy:
						copyLinks();
						break;
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// The window is pinned to the bottom at full width and content height, raised 20 px from
		// the edge through lp.y.
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.getDecorView().setPadding(5, 5, 5, 5);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.y = 20;
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Makes a transaction tag from the type and the current time in milliseconds, e.g. webpage
	 * followed by the millisecond count; a null type yields just the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Fetches the meeting's comment list; GetCommentsTask calls it every 5 seconds once the
	 * comment popup has been opened, and a failure is simply retried on the next tick.
	 */
	private void getMeetingComment() {
		String getCommentUrl = Urlparams.API_URL + "meeting_messages/"
				+ detail.id;
		((MyApplication) getApplication()).getClient().get(getCommentUrl,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						parseCommentData(responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	/**
	 * Leaves the page with RESULT_OK. When the user had entered the live room, the meeting is
	 * kept: the result carries meetingid, a broadcast carries the cover, and the userinfo cache
	 * records inmeeting, micenabled and the meeting id before ifmeetinglist stops onDestroy from
	 * posting the leave.
	 */
	private void backToMeetingList() {
		Intent intent = new Intent();
		if (hasEnteredRoom){
			intent.putExtra("meetingid", detail.id);
			sendBroadcast(new Intent("ACTION_IN_MEETING").putExtra("meetingcover", detail.cover));
			SharedPreferenceUtil.saveToCache(this, "userinfo", "inmeeting", true);
			// A creator's micenabled is the negation of mChecked; a viewer always stores false.
			if (mSelfUserInfo.isCreater()){
				SharedPreferenceUtil.saveToCache(this, "userinfo", "micenabled", !mChecked);
			}else {
				SharedPreferenceUtil.saveToCache(this, "userinfo", "micenabled", false);
			}
			SharedPreferenceUtil.saveToCache(this, "userinfo", "meetingid", Integer.toString(detail.id));
			ifmeetinglist = true;
			Toast.makeText(this,"点击下方的旋转按钮可返回直播",Toast.LENGTH_SHORT).show();
		}
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Rebuilds the comment list from any comment response and turns newly seen comments into
	 * danmaku. A body Gson cannot parse leaves comments null, so neither the list nor the stored
	 * count changes.
	 */
	private void parseCommentData(byte[] responseBody) {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<MeetingComment>>() {
		}.getType();
		ArrayList<MeetingComment> comments = null;
		try {
			comments = gson.fromJson(new String(responseBody), listType);
			MeetingCommentListAdapter adapter = new MeetingCommentListAdapter(
					comments, this);
			lv_meetingcomment_content.setAdapter(adapter);
		} catch (Exception e) {
			Log.d("MeetingDebug", "com.google.gson.JsonSyntaxException happened in method parseCommentData");
		}
		// The last seen count lives in the commentNum preferences under one key shared by all
		// meetings. With 8 stored and 11 received, the first 3 entries of the list become danmaku
		// and 11 is saved; a shorter list adds nothing and lowers the stored count.
		if (comments != null){
			SharedPreferences sp = getSharedPreferences("commentNum", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			int number = sp.getInt("comment", 0);
			if (number < comments.size()) {
				for (int i = 0; i < comments.size() - number; i++) {
					// Entries whose text is exactly 0 are never shown as danmaku, matching the
					// send rule that refuses 0.
					if (!comments.get(i).content.equals("0") && mDanmakuView != null) {
						addDanmaku(false, comments.get(i).content, mDanmakuView);
					}
				}
			}
			editor.putInt("comment", comments.size());
			editor.commit();
		}
	}

	/**
	 * Follows the given user by posting to savefriend/<id>/1 and reports either outcome as a
	 * toast.
	 */
	private void concernMethod(int userId) {
		String saveFriendUrl = Urlparams.API_URL + "savefriend/"
				+ userId + "/1";
		((MyApplication) getApplication()).getClient().post(this,
				saveFriendUrl, new Header[] { header }, new RequestParams(),
				null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Toast.makeText(MeetingDetailActivity.this, "成功关注对方",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(MeetingDetailActivity.this, "操作异常，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Created in initData only when the meeting has an attachment and null otherwise; the maximize
	 * popup moves its view in and out of rl_meetingdetail_content.
	 */
	private IDanmakuView mDanmakuView;
	private ListView lv_meetingcomment_content;
	private EditText et_dm;
	private Button bt_send;
	private Switch danmakucontrolor;
	private TextView ib_pdffullscreen_back, showCurrentPage, showprogress;
	private RelativeLayout rl_meetingdetail_content;
	/**
	 * Context and parser created together with mDanmakuView; addDanmaku takes its factory and
	 * display density from them.
	 */
	private DanmakuContext mContext;
	private BaseDanmakuParser mParser;

	/**
	 * Adds one right-to-left scrolling danmaku to danview, timed 1000 ms after mDanmakuView's
	 * current time so it enters just after being added. Size follows density, e.g. 25 × (2.0 −
	 * 0.6) = 35 at density 2.0. mDanmakuView, not danview, supplies the time and the null check.
	 */
	private void addDanmaku(boolean islive, String dmstring, IDanmakuView danview) {
		BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);//TYPE_SCROLL_RL默认为1
		if (danmaku == null || mDanmakuView == null) {
			return;
		}
		danmaku.text = dmstring;
		danmaku.padding = 5;
		danmaku.priority = 1;
		danmaku.isLive = islive;
		danmaku.time = mDanmakuView.getCurrentTime() + 1000;
		danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
		danmaku.textColor = Color.parseColor("#" + getRandColorCode());
		danmaku.textShadowColor = Color.WHITE;
		danview.addDanmaku(danmaku);

	}

	/**
	 * Returns six upper-case hex digits, two per channel, each channel 0 to 255; a one-digit value
	 * is padded, e.g. 10 gives 0A and 255 stays FF. addDanmaku puts # in front before parsing.
	 */
	public static String getRandColorCode() {
		String r, g, b;
		Random random = new Random();
		r = Integer.toHexString(random.nextInt(256)).toUpperCase();
		g = Integer.toHexString(random.nextInt(256)).toUpperCase();
		b = Integer.toHexString(random.nextInt(256)).toUpperCase();

		r = r.length() == 1 ? "0" + r : r;
		g = g.length() == 1 ? "0" + g : g;
		b = b.length() == 1 ? "0" + b : b;
		return r + g + b;
	}

	/**
	 * 把弹幕层收到的触摸事件转给PDF视图。
	 */
	private class PdfOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Each event reaches mDocView first; returning false then lets the danmaku view handle
			// the same event as well.
			mDocView.onTouchEvent(event);
			return false;
		}
	}

	/**
	 * On API 23 and later, collects which of the camera, microphone, wake-lock and audio-settings
	 * permissions are not yet granted and requests them together with code 0; earlier versions,
	 * and the case where all are granted, request nothing.
	 */
	void checkPermission() {
		List<String> permissionsList = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.CAMERA);
			}
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.RECORD_AUDIO);
			}
			if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.WAKE_LOCK);
			}
			if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
			}
			if (permissionsList.size() != 0) {
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
						REQUEST_PHONE_PERMISSIONS);
			}
		}
	}

	/**
	 * Tells the server the user left through participations_leave; onDestroy calls it unless
	 * backToMeetingList kept the meeting. Only a non-zero errcode is shown, as the server's
	 * errmsg.
	 */
	private void leavemeeting() {
		String url = Urlparams.API_URL + "meetings/" + detail.id + "/participations_leave";
		Log.e(TAG, "leaveMeeting: " + url);
		((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, url, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.e(TAG, "leavemeetingonSuccess: " + new String(responseBody));

				try {
					JSONObject object = new JSONObject(new String(responseBody));
					String errcode = object.getString("errcode");
					if (!"0".equals(errcode)) {
						Toast.makeText(MeetingDetailActivity.this, object.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	OrientationEventListener mOrientationEventListener = null;
	int mRotationAngle = 0;

	/**
	 * Order matters: detail and mQavsdkApplication are set before findViews, initView and
	 * initData, and initData must precede the viewer-only product lookup because it builds header
	 * and mSelfUserInfo.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "WL_DEBUG onCreate start");
		super.onCreate(savedInstanceState);

		checkPermission();
		String agrising = Environment.getExternalStorageDirectory()
				+ "/agrising";
		File agrisingDir = new File(agrising);
		if (!agrisingDir.exists())
			try {
				agrisingDir.mkdir();
			} catch (Exception e) {

			}
		//在这里注册广播，走分享流程；
		registerBroadcastReceiver();
		detail = (MeetingDetail) getIntent().getSerializableExtra("meeting");
		// The back extra marks a return from the live room, which counts as having entered it.
		hasEnteredRoom = isBackFromOutside = getIntent()
				.getBooleanExtra("back", false);
		String video_url = detail.video_url;
		mQavsdkApplication = (MyApplication) getApplication();
		ctx = this;
		setContentView(R.layout.av_activity);
		findViews();
		
		initView();
		
		initData();

		initGridView();
		if (!mSelfUserInfo.isCreater()){
			try {
				// A viewer's product lookup waits 500 ms on the main thread before it is sent.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			findProductIDByMeetinglID(detail.id);
		}
		// The copy-address button appears only for a creator returning from the room of a meeting
		// with ifrtmp 1.
		if(hasEnteredRoom && mSelfUserInfo.isCreater() && detail.ifrtmp == 1){
			getLiveAddress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes a partial wake lock, which keeps the CPU running while the screen may turn off, only
	 * if none is held; releaseWakeLock releases it and clears the field so a later acquire creates
	 * a new one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Stores a video URL for the meeting by placing it as a path segment of
	 * meetings/<id>/<url>/updatevideo; the reply is only parsed and a failure only logged.
	 */
	private void updatevideourl(String videourl) {
		String url = Urlparams.API_URL + "meetings/" + detail.id+"/"+videourl+"/updatevideo";
		((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, url, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				//无需反馈
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String errcode = jsonObject.getString("errcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e(TAG, "start or join onFailure: " + statusCode + " :: ");
			}
		});
	}

	/**
	 * Same pattern for the live play URL through updatelive; the outcome is only logged.
	 */
	private void updateLivePlayUrl(String liveUrl) {
		String url = Urlparams.API_URL + "meetings/" + detail.id + "/" + liveUrl + "/updatelive";
		((MyApplication) getApplication()).getClient().post(MeetingDetailActivity.this, url, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				//无需反馈
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					String errcode = jsonObject.getString("errcode");
					if ("0".equals(errcode)) {
						//修改成功
						Log.d("MeetingDebug", "修改成功");
					} else {
						Log.d("MeetingDebug", "修改出错");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("MeetingDebug", "数据库修改请求异常");
			}
		});
	}

	/**
	 * Unregisters the receiver registered in onCreate, stops the comment polling timer, and posts
	 * the leave unless backToMeetingList set ifmeetinglist.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		Log.d(TAG, "WL_DEBUG onDestroy");
		if (getCommentsTimer != null) {
			getCommentsTimer.cancel();
		}
		if (!ifmeetinglist) {
			leavemeeting();
		}
	}

	/**
	 * Registers mBroadcastReceiver for a set of AV SDK actions plus ACTION_SHARE_WEIXIN; onDestroy
	 * unregisters it. The receiver acts only on ACTION_SHARE_WEIXIN and just logs the others.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tencent.avsdk.ACTION_SURFACE_CREATED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_SHOW");
		intentFilter.addAction("com.tencent.avsdk.ACTION_MEMBER_VIDEO_SHOW");
		intentFilter.addAction("com.tencent.avsdk.ACTION_VIDEO_CLOSE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ENABLE_CAMERA_COMPLETE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_SWITCH_CAMERA_COMPLETE");

		intentFilter.addAction("com.tencent.avsdk.ACTION_INSERT_ROOM_TO_SERVER_COMPLETE");
		
		intentFilter.addAction("com.tencent.avsdk.ACTION_INVITE_MEMBER_VIDEOCHAT");
		intentFilter.addAction("com.tencent.avsdk.ACTION_MEMBER_CHANGE");
		intentFilter.addAction("com.tencent.avsdk.ACTION_SHOW_VIDEO_MEMBER_INFO");
		intentFilter.addAction("com.tencent.avsdk.ACTION_CLOSE_MEMBER_VIDEOCHAT");
		intentFilter.addAction("com.tencent.avsdk.ACTION_MEMBER_UPDATED");
		intentFilter.addAction("com.tencent.avsdk.ACTION_ROOM_CREATE_COMPLETE");
		intentFilter.addAction("ACTION_SHARE_WEIXIN");
		registerReceiver(mBroadcastReceiver, intentFilter);

	}

	/**
	 * Built as a field initializer, so it exists before onCreate registers it. On a successful
	 * WeChat share report (extra succ true) it posts to meetings/<id>/shares and, on errcode 0,
	 * raises the shown share counter by one, e.g. 7 becomes 8; a report without succ sends
	 * nothing.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive action = " + action);

		if(action.equals("ACTION_SHARE_WEIXIN")){
			boolean succ = intent.getBooleanExtra("succ",false);
			if(succ){
				String shareUrl = Urlparams.API_URL + "meetings/" + detail.id+ "/shares";
				((MyApplication)getApplication()).getClient().post(MeetingDetailActivity.this, shareUrl, new Header[]{header}, new RequestParams(), null, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							JSONObject object = new JSONObject(new String(bytes));
							String errcode = object.getString("errcode");
							if(!"0".equals(errcode)){
								Toast.makeText(MeetingDetailActivity.this, object.getString("errmsg"), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(MeetingDetailActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
								int shareN = Integer.parseInt(tv_meetingdetail_share.getText().toString());
								tv_meetingdetail_share.setText(Integer.toString(shareN+1));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

					}
				});
			}

		}

		}
	};


	/**
	 * Grid column width in dp; initGridView converts it to pixels.
	 */
	private static final int slength = 40;

	/**
	 * Binds the chat bar, clock and member list widgets and routes their clicks to onClick.
	 */
	private void initView() {


		mListViewMsgItems = (ListView) findViewById(R.id.im_msg_items);

		mEditTextInputMsg = (EditText) findViewById(R.id.qav_bottombar_msg_input);
		mEditTextInputMsg.setOnClickListener(this);
		findViewById(R.id.qav_topbar_hangup).setOnClickListener(this);
		findViewById(R.id.share_meeting).setOnClickListener(this);
		mButtonSendMsg = (Button) findViewById(R.id.qav_bottombar_send_msg);
		mButtonSendMsg.setOnClickListener(this);
		mClockTextView = (TextView) findViewById(R.id.qav_timer);
		mMemberListButton = (TextView) findViewById(R.id.btn_member_list);
		mMemberListButton.setOnClickListener(this);



		host_head = (CircleImageView) findViewById(R.id.host_head);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TAG");

		//获得输入键盘控制器
		mInputKeyBoard = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the page opens, even though the
		// page has a text input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Sets the grid's column width to slength dp in pixels, e.g. 40 × 3.0 = 120 px at density 3.0,
	 * and lets columns stretch to fill the row with no horizontal gap; the density is kept in a
	 * field.
	 */
	private void initGridView() {
		mGridView = (GridView) findViewById(R.id.grid);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		int itemWidth = (int) (slength * density);
		mGridView.setColumnWidth(itemWidth);
		mGridView.setHorizontalSpacing(0);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

	}

	@Override
	public void onClick(final View v) {
		 final int viewId = v.getId();
		 switch (viewId) {
			case R.id.qav_bottombar_msg_input:
				mIsClicked = true;
				break;
			case R.id.share_meeting:
				show();
				break;
			case R.id.qav_topbar_hangup:
				// The top bar hang-up reuses the quit button's listener through performClick, so
				// both follow the same status and role rules.
				ib_meetingdetail_quit.performClick();
				break;
			case R.id.btn_member_list:
				showMemberList();
				break;
			case R.id.qav_bottombar_send_msg:
				// Every tap shows the comment popup; the first also starts a daemon timer that
				// fetches comments at once and then every 5000 ms until onDestroy cancels it.
				commentWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				if (!commentTaskHasStart) {
					getCommentsTimer = new Timer(true);
					getCommentsTimer.schedule(new GetCommentsTask(), 0, 5000);
					commentTaskHasStart = true;
				}
				break;
			 // Creator start: the meeting is fetched again and LiveActivity opens with isCreater
			 // true whatever status comes back, after hasEnteredRoom is set so backToMeetingList
			 // keeps the meeting.
			 case R.id.bt_meetingdetail_ctr:
				 Log.d("ILiveSDK","bt_meetingdetail_ctr onClick");
				 final ProgressDialog dialog = ProgressDialog.show(MeetingDetailActivity.this, "直播提示", "正在获取直播信息", true, false);
				 String getMeetingUrl = Urlparams.API_URL + "meetings/" + detail.id;
				 mQavsdkApplication.getClient().get(MeetingDetailActivity.this, getMeetingUrl, new Header[] { header }, null,
						 new AsyncHttpResponseHandler() {
							 @Override
							 public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								 Gson gson = new Gson();
								 detail = gson.fromJson(new String(responseBody), MeetingDetail.class);
								 dialog.dismiss();
								 Intent intent = new Intent(MeetingDetailActivity.this, LiveActivity.class);
								 Bundle bundle = new Bundle();
								 bundle.putSerializable("detail", detail);
								 intent.putExtras(bundle);
								 intent.putExtra("isCreater", true);
								 hasEnteredRoom = true;
								 startActivity(intent);
							 }

							 @Override
							 public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								 dialog.dismiss();
								 Toast.makeText(MeetingDetailActivity.this, "直播信息获取失败", Toast.LENGTH_SHORT).show();
							 }
						 });
				 break;
			 default:
				 break;
			 }
	}

	/**
	 * Ends the meeting on the server through finishments; only on errcode 0 does it broadcast
	 * ACTION_LEAVE_MEETING and finish, and since ifmeetinglist is still false then, onDestroy also
	 * posts the leave.
	 */
	private void hostCloseMeeting() {
		String url = Urlparams.API_URL + "meetings/" + detail.id
				+ "/finishments";
		((MyApplication) getApplication()).getClient().post(
				MeetingDetailActivity.this, url, new Header[] { header },
				new RequestParams(), null, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						try {
							JSONObject object = new JSONObject(new String(
									responseBody));
							String errcode = object.getString("errcode");
							if ("0".equals(errcode)) {
								sendBroadcast(new Intent("ACTION_LEAVE_MEETING"));
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						Toast.makeText(MeetingDetailActivity.this, "网络连接出错",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void hostLeaveMeeting() {
		leaveTemporarily();
	}

	/**
	 * Posts meetings/<id>/leaving with the application context and without the Authorization
	 * header; on errcode 0 it broadcasts ACTION_LEAVE_MEETING and finishes, otherwise the page
	 * stays open and the failure is only logged.
	 */
	private void leaveTemporarily() {
		String url = Urlparams.API_URL + "meetings/" + detail.id
				+ "/leaving";
		((MyApplication) getApplication()).getClient().post(
				getApplicationContext(), url,  null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						if (responseBody != null) {
							Log.d(TAG, "onSuccess: " + statusCode + "," + new String(responseBody));
							try {
								JSONObject object = new JSONObject(new String(responseBody));
								String errcode = object.getString("errcode");
								if ("0".equals(errcode)) {
									sendBroadcast(new Intent("ACTION_LEAVE_MEETING"));
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						Log.d(TAG, "onFailure: " + statusCode + "," + (responseBody == null ? "" : new String(responseBody)));
					}
				});
	}

	/**
	 * Asks a viewer to confirm, then broadcasts ACTION_LEAVE_MEETING and finishes without sending
	 * a request itself; the leave request is posted by onDestroy.
	 */
	private void memberCloseAlertDialog() {
		new DialogUtil(this).showDialog("退出", "确定退出直播吗?", "确定", "取消")
				.setPositiveListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendBroadcast(new Intent("ACTION_LEAVE_MEETING"));
						finish();
					}
				});
	}


	/**
	 * Back on key-up leaves the page through backToMeetingList. Returning false leaves the event to the rest of the
	 * chain.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				backToMeetingList();
				break;
		}

		return false;
	}

	/**
	 * Counts elapsed seconds in second on the timer thread and posts UPDAT_WALL_TIME_TIMER_TASK to
	 * mHandler on each run.
	 */
	private class VideoTimerTask extends TimerTask {
		@Override
		public void run() {
			second++;
			mHandler.sendEmptyMessage(UPDAT_WALL_TIME_TIMER_TASK);
		}
	}

	/**
	 * Runs on the Timer's thread and moves the fetch onto the UI thread, so the request is started
	 * from there.
	 */
	class GetCommentsTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getMeetingComment();
				}
			});
		}
	}

	/**
	 * Posts MEMBER_CHANGE to mHandler on each run.
	 */
	private class MemberChangeTask extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(MEMBER_CHANGE);
		}

	}

	/**
	 * Handles messages on the thread that created the activity: a toast for a missing account and
	 * showing the copy-address button. Returning false lets Handler.handleMessage run after the
	 * callback too; other codes pass through untouched.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case ERROR_ACCOUNT_NOT_EXIT:
					Toast.makeText(getBaseContext(), "对方账号不存在或未登陆过！",
							Toast.LENGTH_SHORT).show();
					break;
				case SHOWUPSTREAMADDRESS:
					getLiveAddress.setVisibility(View.VISIBLE);
					Log.d("MeetingDebug", "(String)msg.obj = " + (String) msg.obj);
					break;
			}

			return false;
		}
	});

	private static final String UNREAD = "0";

}
