/*
 * Plays the video of a meeting passed in the "meeting" extra, full screen, with a progress dialog
 * shown while each source loads. The address is chosen from ifrtmp and status. When ifrtmp is 0,
 * the comma-separated video_url entries play one after another: the first in onCreate and each
 * next one from the completion listener until the list runs out and the activity closes. When
 * ifrtmp is not 0, the live address is used unless status is 2. The prepared listener records the
 * aspect ratio that onConfigurationChanged uses to fit the view to the screen, and an error with
 * code 1 ends in an alert that closes the screen.
 */
package com.calridex.agrisong;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.calridex.agrisong.bean.MeetingDetail;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

/**
 * 视频播放界面
 *
 */

public class VideoplayActivity extends Activity {
	// 日志标签
	private final String TAG = "qianwei";
	private VideoView mVideoView;
	private Dialog dialog;
	private MeetingDetail detail;//从Intent传入的会议详情
	private MediaPlayer mediaPlayer;

	/**
	 * Index 0 is played in onCreate, so urlint starts at 1. Without a video_url it holds one
	 * empty address, as an empty video_url does.
	 */
	private String[] urllist={""};//点播时多个视频地址用逗号分隔
	private int urlint=1;//下一个要播放的视频下标
	/**
	 * Address of the source currently given to the video view.
	 */
	private String path="";
	/**
	 * Width-to-height ratio of the current video; 0 means unknown, and while it is 0 rotations
	 * leave the view size alone.
	 */
	private float aspectRatio = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Vitamio.isInitialized(this);
		}catch (Exception e){
			Log.d(TAG, "Vitamio初始化失败");
			e.printStackTrace();
			// If initialization throws, onCreate stops here, with no layout and no player set up.
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		//进度对话框
		dialog = ProgressDialog.show(this, "加载提示", "正在努力加载视频……");


		mVideoView = (VideoView) findViewById(R.id.playview);

		mediaPlayer = new MediaPlayer(this);

		//获得会议详情
		detail = (MeetingDetail) getIntent().getSerializableExtra("meeting");

		//video_url按照逗号截取成list
		if(detail.video_url!=null){
			// For example, "a,b" gives ["a","b"]; "a" is played below and "b" after it completes.
			urllist=detail.video_url.split(",");
		}
		//如果是点播，加上点播地址前缀
		if(detail.ifrtmp==0){
			//如果原来地址本来就是完整地址而不是obj
			if(urllist[0].contains("://")){
				// An entry containing "://" is used as it is; any other entry is treated as an
				// on-demand id and given the fixed prefix and the ".f0.mp4" suffix.
				path=urllist[0];
			}else{
				path= "http://VOD_APP_ID.vod.myqcloud.com/"+urllist[0]+".f0.mp4";
			}
		}else
			//如果是直播，检查meeting状态
			if(detail.status!=2){
				// While a live meeting's status is not 2, the stream address is built from
				// live_url; with status 2 the first video_url entry is played instead.
				path= "http://LIVE_BIZ_ID.liveplay.myqcloud.com/live/"+detail.live_url+".m3u8";
			}else{
				path=urllist[0];//video（标签url复数，可能不用）
			}

		mVideoView.setMediaController(new MediaController(this, this));
		mVideoView.setVideoURI(Uri.parse(path));

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
				// Back on the dialog closes the whole screen; returning false lets the dialog
				// handle the key as well.
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_DOWN){
					dia.dismiss();
					VideoplayActivity.this.finish();//只有点击对话框的Back才会销毁窗口
				}
				return false;
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				dialog.dismiss();
				// The video starts only if it is not already playing.
				if (!mVideoView.isPlaying()){
					mVideoView.start();
				}

				// The ratio is taken only when the video reports a width, so a source without one
				// leaves it at 0 and rotations do not resize the view.
				if(mVideoView.getVideoWidth() != 0){
					aspectRatio = mp.getVideoAspectRatio();
					Log.d(TAG, "aspectRatio = " + aspectRatio);
				}
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// The dialog is shown again while the next source loads, and the ratio is reset so
				// a rotation in between does not use the old video's size.
				dialog.show();
				aspectRatio = 0;
				//如果播放完成，自动播放下一个
				if(urlint<urllist.length){
					// The next address follows the same rules as in onCreate, here applied to the
					// entry at urlint.
					if(detail!=null&&detail.ifrtmp==0){
						if(urllist[urlint].contains("://")){
							path=urllist[urlint];
						}else{
							path= "http://VOD_APP_ID.vod.myqcloud.com/"+urllist[urlint]+".f0.mp4";
						}
					}else
						//如果是直播，检查meeting状态
						if(detail.status!=2){
							path= "http://LIVE_BIZ_ID.liveplay.myqcloud.com/live/"+detail.live_url+".m3u8";
						}else{
							path=urllist[urlint];//video（标签url复数，可能不用）
						}
					mVideoView.setVideoURI(Uri.parse(path));
					mVideoView.requestFocus();
					// Advanced after loading, so with two entries urlint goes from 1 to 2, and the
					// next completion, seeing 2 equal to the length, shows the done message and
					// finishes.
					urlint++;
				}else{
					Toast.makeText(VideoplayActivity.this,"视频播放完成",Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			//视频播放异常后的响应
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG,"onError: 播放错误码" + what+"extra="+extra);
				// Only code 1 gets the alert; for any other code the error is only logged and the
				// loading dialog stays up.
				switch (what) {
					case 1:
						dialog.dismiss();
						new AlertView.Builder()
								.setContext(VideoplayActivity.this)
								.setStyle(AlertView.Style.Alert)
								.setTitle("播放提示")
								.setMessage("视频资源不存在/网络请求失败")
								.setDestructive("确定")
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(Object o, int position) {
										// Position 0 is the alert's only button, and it closes the
										// player; the alert cannot be cancelled, so this button is
										// the way out.
										switch (position){
											case 0: VideoplayActivity.this.finish(); break;

										}
									}
								}).build()
								.setCancelable(false)
								.show();

						break;
				}
				// Returning true reports the error as handled for every code.
				return true;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(aspectRatio != 0){
			//得到当前屏幕的宽高，按视频宽高比缩放适配屏幕
			Display d = getWindowManager().getDefaultDisplay();
			int swidth = d.getWidth();
			int sheight = d.getHeight();
			//如果竖屏，按照屏幕宽度铺满显示
			if(swidth<sheight){
				// In portrait the view takes the screen width and a height derived from the ratio:
				// for a 1080x1920 screen and a ratio of 1.5, the height is 720.
				RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
				Params.width = swidth ;
				Params.height = (int) (swidth/aspectRatio) ;
				mVideoView.setLayoutParams(Params);
			}else{
				//如果横屏，则按照屏幕高度和原来宽高比例显示
				RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
				// In landscape the height fills the screen and the width follows the ratio: for
				// 1920x1080 and 1.5, the width is 1620.
				Params.height = sheight ;
				Params.width = (int) (sheight*aspectRatio) ;
				mVideoView.setLayoutParams(Params);
			}

		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses playback whenever the activity leaves the foreground, and onResume starts it
		// again.
		if (mVideoView != null)
			mVideoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null)
			mVideoView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null)
			mVideoView = null;

	}
}
