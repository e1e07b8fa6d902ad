/*
 * Shows one product from the store API and lets the user buy it, add it to the cart, open its
 * merchant or share it. Each onStart binds the views, wires the buttons and requests the product.
 * The response is parsed into result, which the listeners, adapters and share methods read. It
 * then drives the image pager, the comment grid, the price and discount countdown, and a second
 * request for the shop's freight. The HTML introduction is rendered on a worker thread that
 * fetches its images over the network, then handed back through handler. Sharing builds a WeChat
 * webpage message from result and a thumbnail kept in bmpForShare, or passes the same link to QQ
 * or the clipboard.
 */
package com.calridex.agrisong;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.MerchantResult;
import com.calridex.agrisong.bean.ProductResult;
import com.calridex.agrisong.utils.CheckUtil;
import com.calridex.agrisong.utils.CountDownUtil;
import com.calridex.agrisong.utils.MyHttpHeader;
import com.calridex.agrisong.utils.Pixels;
import com.calridex.agrisong.utils.Urlparams;
import com.calridex.agrisong.view.CirclePageIndicator;
import com.calridex.agrisong.wxapi.Util;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProductActivity extends BaseActivity {
	/**
	 * The what value of the message that carries the rendered introduction from the worker thread
	 * to handler.
	 */
	private static final int MSG_GOTHTML = 100;

	private ViewPager vp_product_info;
	private CirclePageIndicator cpi_product;
	private RadioGroup rg_productinfo;
	private Button bt_product_buy;
	private Button bt_product_addtocart;
	private RadioGroup rg_nav1;
	private RadioGroup rg_nav2;
	/**
	 * Parsed product response, null until the first request succeeds. Buy and share check it
	 * first; the adapters and the merchant click read it directly.
	 */
	private ProductResult result;
	private TextView tv_product_name;
	private TextView tv_product_price;
	private TextView tv_product_marketprice;
	private TextView tv_product_timeleft;
	private ImageButton ib_produt_back;
	private ImageButton ib_produt_other;
	private RelativeLayout rl_merchant;
	private TextView tv_product_merchantname;
	private TextView tv_product_stocknum;
	/**
	 * Product id from the launching intent, 0 when the extra is absent; used in the product URL
	 * and as the cart item id.
	 */
	private int id;
	private ArrayList<ImageView> imgList;
	/**
	 * Authorization header built in getDataFromServer from the application's token, in the form
	 * Bearer{token}. postToServer reuses it, which works because getDataFromServer runs in onStart
	 * before any click can happen.
	 */
	private MyHttpHeader header;
	private Bundle params;
	private PopupWindow popupWindow;
	private View popupView;
	private TextView tv_product_discount;
	private GridView gv_remark;
	private TextView tv_productintro;
	/**
	 * Shop freight passed to the order screen; it stays 0 until the shop request succeeds and
	 * keeps its last value on failure.
	 */
	private float frait;
	/**
	 * Formats to one decimal place, so 8.5 stays "8.5" and 170 prints "170.0".
	 */
	private DecimalFormat mDecimalFormat;
	private CountDownUtil countDownUtil;
	private RelativeLayout ll_product_discountend;
	private SimpleDateFormat mDateFormat;
	private IWXAPI api;
	/**
	 * Thumbnail for WeChat sharing, set when the image loader finishes; null until then or when
	 * loading fails.
	 */
	private Bitmap bmpForShare;
	private Dialog dialog;
	private View inflate;
	private Button cancel;
	private File momentPic;

    private static final String APP_ID_WEIXIN = "YOUR_WEIXIN_APP_ID";
    private Tencent mTencent = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
        // The API object is registered once here and reused by every WeChat share request.
        api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);
        api.registerApp(APP_ID_WEIXIN);
		
		id = getIntent().getIntExtra("id", 0);
		mDecimalFormat = new DecimalFormat("0.0");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// These steps run on every onStart. Returning to this screen rebinds the views, re-adds
		// the listeners and requests the product again, which rebuilds the pager and restarts the
		// countdown.
		findViews();
		initData();
		getDataFromServer();
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		 // Like mDateFormat, gv_remark is set after the request starts; the success callback that
		 // gives it an adapter runs on the main thread only after onStart returns.
		 gv_remark = (GridView) findViewById(R.id.gv_remark);
		// The listener is attached after this check, so this first selection goes through no
		// listener and both panes keep the visibility they already have.
		rg_productinfo.check(R.id.rb_productintro);

		rg_productinfo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// One of the two panes is shown and the other hidden; any other id leaves both as
				// they are.
				switch (checkedId) {
				case R.id.rb_productintro:
					tv_productintro.setVisibility(View.VISIBLE);
					gv_remark.setVisibility(View.GONE);
					break;
				case R.id.rb_productremark:
					tv_productintro.setVisibility(View.GONE);
					gv_remark.setVisibility(View.VISIBLE);
					break;

				}
			}
		});
	}

	private void findViews() {
		tv_productintro = (TextView) this.findViewById(R.id.tv_productintro);
		rg_productinfo = (RadioGroup) this.findViewById(R.id.rg_productinfo);
		bt_product_buy = (Button) this.findViewById(R.id.bt_product_buy);
		bt_product_addtocart = (Button) this.findViewById(R.id.bt_product_addtocart);
		vp_product_info = (ViewPager) this.findViewById(R.id.vp_product_info);
		cpi_product = (CirclePageIndicator) this.findViewById(R.id.cpi_product);
		tv_product_name = (TextView) this.findViewById(R.id.tv_product_name);
		tv_product_price = (TextView) this.findViewById(R.id.tv_product_price);
		tv_product_marketprice = (TextView) this.findViewById(R.id.tv_product_marketprice);
		tv_product_timeleft = (TextView) this.findViewById(R.id.tv_product_timeleft);
		tv_product_merchantname = (TextView) this.findViewById(R.id.tv_product_merchantname);

		tv_product_discount = (TextView) this.findViewById(R.id.tv_product_discount);

		tv_product_stocknum = (TextView) this.findViewById(R.id.tv_product_stocknum);
		
		// The popup view is inflated without a parent, so its size comes from the WRAP_CONTENT
		// values given to the PopupWindow.
		popupView = getLayoutInflater().inflate(R.layout.items_other_gotomarket, null);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ib_produt_back = (ImageButton)this.findViewById(R.id.ib_produt_back);
		ib_produt_other = (ImageButton) this.findViewById(R.id.ib_produt_other);
		ib_produt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		ib_produt_other.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The cart opens only when CheckUtil.checkUser returns true; the buy, add-to-cart
				// and popup cart actions pass through the same check.
				if(CheckUtil.checkUser(ProductActivity.this)){
					Intent intent = new Intent(ProductActivity.this,CartActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		rl_merchant = (RelativeLayout) this.findViewById(R.id.rl_merchant);

		ll_product_discountend = (RelativeLayout)this.findViewById(R.id.ll_product_discountend);

	}

	private void initData() {
		bt_product_buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The order screen needs the product, so nothing opens before it has arrived.
				if (CheckUtil.checkUser(ProductActivity.this) && result != null) {
					Intent intent = new Intent(ProductActivity.this,ConfirmOrderActivity.class);
					// The order screen gets the flag, the freight and the whole product; frait
					// holds whatever the shop request has delivered so far, 0 if nothing.
					intent.putExtra("fromCart", false);
					intent.putExtra("frait", frait);
					intent.putExtra("result", result);

					startActivity(intent);
				}

			}
		});
		bt_product_addtocart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The product id is this screen's own id, since result is only set once the
				// product response has arrived.
				postToServer(id,1);

			}

		});
		rl_merchant.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label is exactly this prefix when the product response had no shop name,
				// because the name part is then empty; in that case a toast replaces the merchant
				// screen.
				if(tv_product_merchantname.getText().toString().trim().equals("商户：")){
					Toast.makeText(ProductActivity.this, "商户不存在", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(ProductActivity.this,MerchantActivity.class);
					intent.putExtra("id", result.shopid);
					startActivity(intent);
				}
			}
		});
		// The popup item listeners are attached to the popup view created in findViews, once per
		// initData.
		processPopupWindows();
	}

	/**
	 * Adds number items of the given product to the server cart with a POST of product_id and
	 * number, sending the Authorization header; a toast reports success or failure. Nothing is
	 * sent unless checkUser passes.
	 */
	private void postToServer(int id, int number) {
		
		if(CheckUtil.checkUser(this)) {
			MyApplication myApplication = (MyApplication)getApplication();
			String url = Urlparams.API_URL + "shopping_cart/items";
			RequestParams params = new RequestParams();
			params.put("product_id",id);
			params.put("number",number);
			Log.e("cart","postToServer: "+ url);
			myApplication.getClient().post(this, url, new Header[]{header}, params,null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					Toast.makeText(ProductActivity.this,"添加成功",Toast.LENGTH_SHORT).show();
					Log.e("cart",new String(bytes));
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					Toast.makeText(ProductActivity.this,"添加失败",Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	/**
	 * Of the two popup entries, the cart entry needs a logged-in user and dismisses the popup only
	 * when it opens the cart. The home entry always dismisses and opens the home screen.
	 */
	private void processPopupWindows() {
		TextView tv_cart = (TextView) popupView.findViewById(R.id.tv_cart);
		TextView tv_notice=(TextView) popupView.findViewById(R.id.tv_notice);
		tv_cart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ProductActivity.this, "购物车", Toast.LENGTH_SHORT).show();
				if(CheckUtil.checkUser(ProductActivity.this)){
					Intent intent = new Intent(ProductActivity.this,CartActivity.class);
					startActivity(intent);
					dismissPopWindow();
				}
				
			}

		});
		tv_notice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(ProductActivity.this,"商城首页",Toast.LENGTH_SHORT).show();
				dismissPopWindow();
				Intent intent=new Intent(ProductActivity.this,HomeActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * The null check lets this run even before findViews has created the popup.
	 */
	public void dismissPopWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	/**
	 * Toggles the popup, so a click while it is showing dismisses it. When shown, it is centred on
	 * the clicked view's window and shifted 100 dp right and 192 dp up, converted to pixels for
	 * the device.
	 */
	class PopupListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			 if(popupWindow.isShowing()) {   
	        	 popupWindow.dismiss();     
	           } else {   
	        	   popupWindow.showAtLocation(v,   
	               Gravity.CENTER, Pixels.Dp2Px(ProductActivity.this, 100), Pixels.Dp2Px(ProductActivity.this, -192));   
	           }   
			
		}

	}

	/**
	 * 从服务器上获取数据
	 */
 
	private void getDataFromServer() {
		 // The token is read on each call, so a login made between visits is picked up on the next
		 // onStart.
		 header = new MyHttpHeader("Authorization", "Bearer{" + ((MyApplication) getApplication()).token + "}");

		// The query asks for entries ordered by creation time, newest first, page 1.
		String url = Urlparams.API_URL +"products/"+ id+"?order_by=created_at&direction=desc&page=1";
		Log.e("img", "getDataFromServer " + url);

		((MyApplication) getApplication()).getClient().get(this, url, new Header[]{header},null ,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				Log.e("img", "instantiateItem " + new String(bytes));
				Gson gson = new Gson();
				// result is replaced here on the main thread, and everything below reads the new
				// object.
				result = gson.fromJson(new String(bytes), ProductResult.class);
				// The freight request needs shopid, so it can only start once the product has been
				// parsed.
				getFraitFromServer(result.shopid);
				
				loadShareBitmap(result.thumbnail);
				
				// One ImageView is created per image URL before the pager is set. The adapter
				// hands out the view at the same index, so imgList and result.images must keep the
				// same size.
				imgList = new ArrayList<>();
				// A null image list gives zero views and an empty pager.
				int size = result.images!=null?result.images.size():0;

				for (int index = 0; index < size; index++) {
					ImageView imgView = new ImageView(ProductActivity.this);
					// 设置图片的拉伸模式
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					// 设置图片的宽高
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					imgView.setLayoutParams(params);
					imgList.add(imgView);
				}

				// 准备ViewPager的数据
				ProductPagerAdapter adapter = new ProductPagerAdapter();
				vp_product_info.setAdapter(adapter);
				// The indicator is bound after the adapter is set, so it sees the page count.
				cpi_product.setViewPager(vp_product_info);
				gv_remark.setAdapter(new CommentAdapter());

			// With a discount of 85 and a price of 200, the struck-through grey text shows "￥200",
			// the discount label shows "8.5" with its suffix, and the price shows 200 × 0.85 =
			// "￥170.0".
			if (result.is_on_discount) {
				SpannableString mstr = new SpannableString("￥" + result.price);
				mstr.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")),0,mstr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mstr.setSpan(new StrikethroughSpan(),0,mstr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_product_marketprice.setText(mstr);
				tv_product_discount.setText(mDecimalFormat.format(result.discount/10.0) + "折");
				tv_product_price.setText("￥" + mDecimalFormat.format(result.price * (result.discount / 100.0)));
				// mDateFormat is assigned in onStart after this request is started, and this
				// callback runs later on the main thread, so getCountdown can rely on it. The
				// countdown ticks once per second into tv_product_timeleft. A countdown of an
				// earlier start is cancelled before the new one replaces it.
				if (countDownUtil != null) {
					countDownUtil.cancel();
				}
				countDownUtil = new CountDownUtil(getCountdown(result.discount_ended_at), 1000, tv_product_timeleft, result.discount_ended_at);
				countDownUtil.start();


			} else {
				// Without a discount the market price and discount labels are cleared and the
				// countdown row is hidden; INVISIBLE keeps their space in the layout.
				tv_product_marketprice.setText("");
				tv_product_discount.setText("");
				tv_product_timeleft.setVisibility(View.INVISIBLE);
				ll_product_discountend.setVisibility(View.INVISIBLE);


				tv_product_price.setText("￥" + result.price);
			}

				// 在子线程中加载网络图片，再交给handler显示
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message msg=Message.obtain();
						Html.ImageGetter imageGetter = new Html.ImageGetter() {

							@Override
							public Drawable getDrawable(String source) {
								Drawable drawable = null;
								try {
									URL url = new URL(source);
									// On a bad URL or a read error the getter returns null, and
									// Html.fromHtml then uses its default image for that tag.
									drawable = Drawable.createFromStream(url.openStream(), null); // 获取网路图片
									if (drawable != null ) {
										
										// A Drawable needs bounds to be drawn inside text; the
										// intrinsic size keeps the image at its natural pixel
										// size.
										drawable.setBounds(0 , 0,
												drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
									}
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return drawable;
							}
						};
						// 处理html长文本的中插入图片的效果
						CharSequence introText = Html.fromHtml(result.introduction,imageGetter, null);
						msg.what = MSG_GOTHTML;
						msg.obj = introText;
						handler.sendMessage(msg);
					}
				}).start();
				// A null shop name leaves only the prefix, which the merchant click checks for.
				tv_product_merchantname.setText("商户：" + (result.shop_name == null?"": result.shop_name));
				tv_product_name.setText(result.name);

				tv_product_stocknum.setText("库存：" + result.stock_num);

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// On failure result stays as it was, so after a failed first load buy and share
				// still do nothing.
				Log.e("img", "onFailure " + (bytes == null ? "" : new String(bytes)));

			}
		});

	}

	/**
	 * Fetches the shop record without the Authorization header and stores its freight in frait.
	 * The parameter hides the id field and holds the shop id.
	 */
	private void getFraitFromServer(int id) {
		String url = Urlparams.API_URL + "shops/" + id;
		((MyApplication)getApplication()).getClient().get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				Gson gson = new Gson();
				MerchantResult merchantResult = gson.fromJson(new String(bytes),MerchantResult.class);
				frait = merchantResult.frait;
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// A failed request leaves frait unchanged.
				return;
			}
		});
	}
 

	/**
	 * Builds the share sheet as a bottom dialog from the popshare layout. The WeChat request is
	 * prepared once per call and shared by both WeChat options, which set only the scene before
	 * sending. The QQ and copy options build their own data from result, so result must be set, as
	 * shareproduct ensures.
	 */
	public void show () {
	        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
	         inflate = LayoutInflater.from(this).inflate(R.layout.popshare, null);
		
		 rg_nav1 = (RadioGroup) inflate.findViewById(R.id.rg_nav1);
		 cancel = (Button) inflate.findViewById(R.id.btn_cancel);
		 dialog.setContentView(inflate);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.shop.example/FarmersSong/search/shangpinDetail.php?back=shangpinList&id="+ result.id +"&from=groupmessage&isappinstalled=0";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = result.title;
        msg.description = result.shareintro;
		Log.d("share","share: " +(bmpForShare == null) + "," + result.title + "," + result.shareintro);
        // Without a loaded thumbnail, the bundled transparentpix bitmap is encoded instead.
        byte[] bitmapBytes = Util.bmpToByteArray(bmpForShare == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.transparentpix) : bmpForShare, false);
    	// Large thumbnails are scaled by the ratio of 30,000 to their byte count: 60,000 bytes
    	// gives 0.5 on each side, roughly a quarter of the pixels. The re-encoded bytes then
    	// replace the originals.
    	if (bitmapBytes.length > 30*1000) {
    		float scale = 30*1000 / (float)bitmapBytes.length;
    		Matrix matrix = new Matrix();
    		matrix.postScale(scale,scale);
    		Bitmap resizeBmp = Bitmap.createBitmap(bmpForShare,0,0,bmpForShare.getWidth(),bmpForShare.getHeight(),matrix,false);
    		bitmapBytes = Util.bmpToByteArray(resizeBmp,true);
    	}
        msg.thumbData = bitmapBytes;
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Transaction ids are the type followed by the current millisecond count, so shares made
        // in different milliseconds get different ids.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The listener fires when the checked button changes, so each option acts the moment it is
        // selected and the dialog stays open.
        rg_nav1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        //获得dialog的window窗口
        Window window = dialog.getWindow();
        //设置dialog在屏幕底部
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(5, 5, 5, 5);
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置窗口宽度为充满全屏
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //设置窗口高度为包裹内容
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        //将属性设置给窗口
	     lp.y = 20;//设置Dialog距离底部的距离
        window.setAttributes(lp);
        dialog.show();
    }
	/**
	 * Returns the milliseconds from now until date, both parsed with mDateFormat, which must
	 * already be set. Formatting the current time and parsing it back drops its milliseconds, so
	 * both ends are whole seconds; an end one hour ahead gives 3,600,000. A past end gives a
	 * negative value and an unparsable date gives 0.
	 */
	private long getCountdown(String date) {
		long diff = 0L;
		try {
			String nowText = mDateFormat.format(new Date(System.currentTimeMillis()));
			Date dateEnd = mDateFormat.parse(date);
			Date dateNow = mDateFormat.parse(nowText);
			diff = dateEnd.getTime() - dateNow.getTime();
			int secAll = (int) (diff /1000);
			int hour = secAll / 3600;
			int min = (int) (diff % 3600 / 60);
			int sec = (int) (diff % 3600 % 60);
			String time = "" + hour + "时" + min + "分"  + sec + "秒";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return diff;
	}

	/**
	 * 弹出分享菜单，分享商品链接
	 */
	private void share() {
		// Builds the same WeChat message as show but offers it through an AlertView action sheet.
		// Item positions 0 to 4 follow the order of the setDestructive labels, with cancel outside
		// them.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.shop.example/FarmersSong/search/shangpinDetail.php?back=shangpinList&id="+ result.id +"&from=groupmessage&isappinstalled=0";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = result.title;
		msg.description = result.shareintro;
		Log.d("share","share: " + (bmpForShare == null) + "," + result.title + "," + result.shareintro);
		byte[] bitmapBytes = Util.bmpToByteArray(bmpForShare == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.transparentpix) : bmpForShare, false);
		if (bitmapBytes.length > 30*1000) {
			float scale = 30*1000 / (float)bitmapBytes.length;
			Matrix matrix = new Matrix();
			matrix.postScale(scale,scale);
			Bitmap resizeBmp = Bitmap.createBitmap(bmpForShare,0,0,bmpForShare.getWidth(),bmpForShare.getHeight(),matrix,false);
			bitmapBytes = Util.bmpToByteArray(resizeBmp,true);
		}
		msg.thumbData = bitmapBytes;
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		new AlertView.Builder().setContext(this)
				.setStyle(AlertView.Style.ActionSheet)
				.setCancelText("取消")
				.setDestructive("微信好友", "朋友圈", "QQ好友", "QQ空间", "复制分享链接")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(Object o,int position) {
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
				})
				.build()
				.setCancelable(true)
				.show();
	}

	/**
	 * The QQ SDK instance is created on the first QQ share and kept in mTencent for later ones.
	 */
	private void regToQQ() {
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
	}

	private void shareToQQorQzone(boolean shareToQzone) {
		if(mTencent == null){
			regToQQ();
		}
		// A toast appears when the session is valid but has no open id; the share call below
		// follows in both cases.
		if (mTencent.isSessionValid() && mTencent.getOpenId() == null) {
			Toast.makeText(ProductActivity.this, "还未安装QQ客户端" ,Toast.LENGTH_SHORT).show();
		}
		// params is rebuilt for each share, with the link, title, summary and image taken from
		// result.
		params = new Bundle();
		params.putString("targetUrl", "http://www.shop.example/FarmersSong/search/shangpinDetail.php?back=shangpinList&id="+ result.id +"&from=groupmessage&isappinstalled=0");
		params.putString("title", result.title);
		params.putString("summary", result.shareintro);
		params.putString("imageUrl", result.thumbnail);
		params.putString("appName", "农歌应用");
		// Without this flag the bundle goes to a QQ chat; with it the QQ share screen opens Qzone
		// automatically.
		if(shareToQzone){
			params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
		}
		// The share outcome comes back through ShareListener.
		mTencent.shareToQQ(ProductActivity.this, params, new ShareListener());
	}

	private void copyLinks() {
		// Copies the same product link used for WeChat and QQ, so it also needs result.
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cm.setText("http://www.shop.example/FarmersSong/search/shangpinDetail.php?back=shangpinList&id="+ result.id +"&from=groupmessage&isappinstalled=0");
		Toast.makeText(ProductActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	public void shareproduct(View view) {
		// The share texts come from the product, so sharing waits until it has arrived.
		if (result != null) {
			show();
		}
	}

	/**
	 * Loads through the shared ImageLoader instance. Only a completed load stores the bitmap; the
	 * other outcomes leave bmpForShare unchanged.
	 */
	private void loadShareBitmap(String url) {
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				bmpForShare = loadedImage;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it no longer ticks into the text view after the screen is gone.
		if (countDownUtil != null) {
			countDownUtil.cancel();
		}
	}

	/**
	 * Lists result.comments in the remark grid; an absent list shows no rows.
	 */
	class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {

			return result.comments!=null ? result.comments.size() : 0;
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

			View v;
			ViewHolder holder;
			// Rows are inflated once and recycled; the ViewHolder kept in the view's tag avoids
			// repeated findViewById calls.
			if (convertView == null){
				v=View.inflate(ProductActivity.this, R.layout.items_remark, null);
				holder = new ViewHolder();
				holder.iv_remark_usericon = (ImageView) v.findViewById(R.id.iv_remark_usericon);
				holder.tv_remark_remarkdate= (TextView) v.findViewById(R.id.tv_remark_remarkdate);
				holder.tv_remark_remarkcontent= (TextView) v.findViewById(R.id.tv_remark_remarkcontent);
				holder.tv_remark_username= (TextView) v.findViewById(R.id.tv_remark_username);
				v.setTag(holder);
			}else{
				v= convertView;
				holder = (ViewHolder) v.getTag();
			}
			// Anonymous comments show a fixed label in place of the nickname.
			holder.tv_remark_username.setText(result.comments.get(position).anoymous ? "匿名用户" : result.comments.get(position).nickname);
			holder.tv_remark_remarkcontent.setText(result.comments.get(position).content);
			holder.tv_remark_remarkdate.setText(result.comments.get(position).created_at);
			return v;
		}
		class ViewHolder{
			ImageView iv_remark_usericon;
			TextView tv_remark_username;
			TextView tv_remark_remarkcontent;
			TextView tv_remark_remarkdate;
		}


	}
	/**
	 * Pages the product images. Each page is the pre-built ImageView at that index, filled by
	 * ImageLoader when the page is created.
	 */
	class ProductPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return result.images!=null ? result.images.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView currentView = imgList.get(position);
			// 添加到容器中
			container.addView(currentView);
			ImageLoader.getInstance().displayImage(result.images.get(position),currentView);
			Log.e("img","instantiateItem "+result.images);

			return currentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached here. imgList keeps it, so the same ImageView is added
			// again when that page comes back.
			container.removeView((View) object);
		}

	}

	/**
	 * Reports the QQ share outcome with a toast for cancel, success or error.
	 */
	private class ShareListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(ProductActivity.this,"取消分享",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Object arg0) {
			Toast.makeText(ProductActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError uiError) {
			Toast.makeText(ProductActivity.this,"分享失败",Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so messages from the intro thread are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_GOTHTML:
					tv_productintro.setText((CharSequence) (msg.obj));
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		};
	};
}
